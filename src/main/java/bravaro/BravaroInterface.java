/*
 * Base client for a JSON-over-HTTP service, where each request is a GET to DOMAIN followed by
 * "?svc=<service>&params=<JSON>&<sid_type>=<session id>". Each request method reads the first
 * reply line and sorts it into success or error by matching its text. login calls loginCore, which
 * stores the session id found under the reply key named by sid_type2, and keeps the plain username
 * and password for reconnect. Many methods treat a reply beginning with {"error":1} as a lost
 * session: they call reconnect, which logs in again, and then call themselves once more.
 * Subclasses must set sid_type, sid_type2 and bravaroType before the first login.
 */
package bravaro;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Holds one session per instance: the session id, the credentials used to renew it, and the uid.
 * Request methods share this state through getsID and reconnect, so a session lost in any call is
 * renewed for all later calls.
 */
public abstract class BravaroInterface {

    /**
     * Deployment kinds, each paired with a lowercase text; loginCore compares getType against
     * PRO's text to decide whether the login reply's "uid" member is read.
     */
    public static enum bravaroTypes {

        PRO("pro"),
        HOSTING("hosting"),
        LOCAL("local");
        private final String type;

        private bravaroTypes(String s) {
            type = s;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Keys passed to the abstract getSessionProperty; nothing in this class reads them, so their
     * meaning is set by each subclass.
     */
    public static enum SessionProperty {

        sdk_msg_export_active, sdk_poi_export_active, sdk_zone_export_active, sdk_exec_report_active, authorized_user
    }

    /**
     * One logger shared by every instance and subclass, named after this class rather than the
     * runtime subclass.
     */
    protected static final Logger log = Logger.getLogger(BravaroInterface.class.getName());
    /**
     * The request methods each declare a local jsonStr, which shadows this field, so they leave
     * the field at the null set in the initializer.
     */
    protected String jsonStr;
    private String DOMAIN;
    private String username;
    private String password;
    /**
     * Null means no session: getsID logs in again when it is null, login sets it on success, and
     * logout sets it back to null once the service confirms.
     */
    private String sID;    
    /**
     * Returned by getTimeout; as a long field it starts at 0 until a value is assigned.
     */
    private long timeout;
    /**
     * Name of the query parameter that carries the session id; every request after login appends
     * "&" + sid_type + "=" + session id.
     */
    protected String sid_type;
    /**
     * JSON key in the login reply whose value loginCore takes as the session id; if the reply
     * lacks this key, login fails.
     */
    protected String sid_type2;
    /**
     * Filled only for the PRO type, from the "uid" member of the login reply; for other types it
     * stays 0 unless a subclass sets it.
     */
    protected long uid;
    /**
     * Must be non-null before any login whose reply holds a session id, because loginCore calls
     * getType on it at that point.
     */
    protected bravaroTypes bravaroType;
    
    /**
     * Reader shared through the instance: loginCore, getAccountDataCurrent, getAccountData and
     * enableAccount assign it, while the other request methods use a local reader of the same
     * name.
     */
    protected BufferedReader bufReader;

    {
        // Java runs this initializer block before the constructor body, so the domain the
        // constructor assigns replaces the null set here; the other nulls match Java's default
        // values for fields.
        jsonStr = null;
        DOMAIN = null;
        username = null;
        password = null;
        sID = null;
        sid_type = null;
        sid_type2 = null;
    }

    /**
     * <b>Default constructor.</b>
     *
     * @param domain
     */
    public BravaroInterface(String domain) {
        // Every request URL is this value followed directly by "?svc=...", so it must be the full
        // endpoint address, including protocol, up to where the query string starts.
        DOMAIN = domain;
    }

    /**
     * Returns the domain that was used during initialization.
     * <p>
     * @return the domain that was used during initialization
     */
    public String getDomain() {
        return DOMAIN;
    }

    /**
     * Login
     * <p>
     * @param user
     * @param password
     * @return true if login is successful
     * @throws IOException
     */
    public boolean login(String user, String password) throws IOException {

        URL url;
        boolean flag = false;
        String ret;
        // Unencoded copies are stored because reconnect passes the stored values back into login,
        // which encodes them again; storing "a+b" for the user "a b" would make the next login
        // send "a%2Bb".
        String plainUser = user, plainPassword = password;

        // URLEncoder turns a space into "+" and a quote into %22, so a quote in the user or
        // password cannot end the JSON string early; the JSON framing around them goes into the
        // URL unencoded.
        user = URLEncoder.encode(user, "UTF-8");
        password = URLEncoder.encode(password, "UTF-8");
        String serviceName = "core/login";
        // For user "ann" and password "pw" the query becomes
        // ?svc=core/login&params={"user":"ann","password":"pw"}.
        String params = "?svc=" + serviceName + "&params={\"user\":\"" + user + "\",\"password\":\"" + password + "\"}";

        try {
            // new URL checks the protocol of DOMAIN and not the query text, so this failure comes
            // from a domain that is null, lacks a protocol or names an unknown one.
            url = new URL(getDOMAIN() + params);
        } catch (MalformedURLException ex) {

            // The logged text is rebuilt with the password value left out, so the password is not
            // written to the log.
            ret = "?svc=" + serviceName + "&params={\"user\":\"" + user + "\",\"password\":\"}";
            log.log(Level.SEVERE, "exception during combining url " + getDOMAIN() + ret + ex);

            return flag;
        }

        // An IOException from opening the connection or starting the request in loginCore is not
        // caught here and leaves login through its throws clause.
        ret = loginCore(url);

        // Session id and credentials are stored only on success; on failure the earlier sID stays
        // as it was.
        if (ret != null) {
            setsID(ret);
            setUsername(plainUser);
            setPassword(plainPassword);
            flag = true;
        } else {
            ret = "?svc=" + serviceName + "&params={\"user\":\"" + user + "\",\"password\":\"}";
            log.log(Level.WARNING, "exception initializing connection:" + getDOMAIN() + ret);
        }
        return flag;

    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Sends the login request with five-minute connect and read limits, reads one reply line, and
     * parses it as a JSON object. It returns the value under the sid_type2 key as text, or null
     * when the read fails, the text is not JSON, or the key is absent.
     */
    private String loginCore(URL url) throws IOException {

        String ret = null;
        String tmp = null;

        URLConnection urlCon = url.openConnection();

        // 5 * 60 * 1000 = 300000 milliseconds, so the connect and the read each wait up to five
        // minutes; the other request methods keep the URLConnection defaults.
        urlCon.setConnectTimeout(5 * 60 * 1000);
        urlCon.setReadTimeout(5 * 60 * 1000);

        // getInputStream sends the request; its IOException is not caught here and passes up
        // through login. The reader decodes bytes with the platform default charset.
        setBufReader(new BufferedReader(new InputStreamReader(urlCon.getInputStream())));

        String jsonStr;
        try {
            // Only the first line is read, so the whole reply must arrive on one line.
            jsonStr = bufReader.readLine();
            bufReader.close();
        } catch (IOException ex) {

            log.log(Level.SEVERE, "respond was not obtained ");
            bufReader.close();

            return ret;
        }

        // Parse the string
        JSONParser parser = new JSONParser();
        // Placeholder only; parse either replaces it or throws, and on a throw the method returns
        // before the value is used.
        Object obj = new Object();
        try {
            obj = parser.parse(jsonStr);
        } catch (ParseException ex) {

            log.log(Level.SEVERE, "JSON object was not parsed ");
            return ret;
        }
        // The reply's top level must be a JSON object for this cast.
        JSONObject jsonObj = (JSONObject) obj;
        try {
            // When the key is missing, get returns null and toString throws; the empty catch
            // leaves tmp null, so login reports failure.
            tmp = jsonObj.get(getSid_type2()).toString();
        } catch (Exception ex) {
        }

        // init connection id
        if (tmp != null) {
            ret = tmp;

            // Only PRO deployments read the uid; parseLong takes the text of the "uid" member, so
            // that member must hold a whole number.
            if (bravaroType.getType().equals(bravaroTypes.PRO.getType())) {
                uid = Long.parseLong(jsonObj.get("uid").toString());
            }

            // getClass reports the runtime subclass, so the log shows which deployment opened the
            // session.
            log.log(Level.INFO, "connection to " + this.getClass().getName() + " was initialized. uid: " + uid);

        }

        return ret;
    }

    /**
     * Closes the current session.
     *
     * @return true if there was no session or it was closed
     */
    public boolean logout() {
        // Starts true so that calling logout with no open session counts as success and sends
        // nothing.
        boolean flag = true;

        if (sID != null) {
            String serviceName = "core/logout";
            // sID is non-null inside this branch, so getsID here returns it without triggering a
            // new login.
            String params = "?svc=" + serviceName + "&params={}&" + getSid_type() + "=" + getsID();
            URL url;
            try {
                url = new URL(getDOMAIN() + params);
            } catch (MalformedURLException ex) {
                log.log(Level.SEVERE, "exception during combining url " + getDOMAIN() + params, ex);
                flag = false;
                return flag;
            }

            BufferedReader bufReader;
            try {
                URLConnection urlCon = url.openConnection();
                bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
            } catch (IOException ex) {
                log.log(Level.SEVERE, "connection failed " + getDOMAIN() + params, ex);
                flag = false;
                return flag;
            }

            String jsonStr;
            try {
                jsonStr = bufReader.readLine();
                bufReader.close();
            } catch (IOException ex) {
                log.log(Level.SEVERE, "respond was not obtained " + getDOMAIN() + params, ex);
                flag = false;
                return flag;
            }

            // Only a reply starting exactly with {"error":0} counts as closed; any other text
            // keeps sID, so later calls go on using that session.
            if (jsonStr.startsWith("{\"error\":0}")) {
                log.log(Level.INFO, "connection was closed");
                // Clearing sID makes the next request, through getsID, log in again with the
                // stored credentials.
                setsID(null);
            } else {
                flag = false;
                log.log(Level.SEVERE, "connection was not closed; connection info: " + jsonStr + ", " + url.toString());
            }
        }

        return flag;
    }

    /**
     *
     * @param search_type
     * @return response, or null on error
     */
    public String getAccountDataCurrent(int search_type) {

        String ret = null;

        String serviceName = "core/get_account_data";
        // getsID runs while this string is built, so a missing session is renewed before the
        // request; if renewal fails, the parameter carries the text "null".
        String params = "?svc=" + serviceName + "&params={\"type\":" + search_type + "}&" + getSid_type() + "=" + getsID();
        URL url;
        URLConnection urlCon = null;
        try {
            url = new URL(getDOMAIN() + params);
        } catch (MalformedURLException ex) {
            log.log(Level.SEVERE, "exception during combining url " + getDOMAIN() + params, ex);

            return ret;
        }

        try {
            urlCon = url.openConnection();
        } catch (IOException ex) {
            Logger.getLogger(BravaroInterface.class.getName()).log(Level.SEVERE, null, ex);
            return ret;
        }

        try {
            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (IOException ex) {
            Logger.getLogger(BravaroInterface.class.getName()).log(Level.SEVERE, null, ex);
            return ret;
        }

        String jsonStr;
        try {
            jsonStr = bufReader.readLine();
            bufReader.close();
        } catch (IOException ex) {
            log.log(Level.SEVERE, "respond was not obtained " + getDOMAIN() + params, ex);
            return ret;
        }

        // A prefix of {"error":1} means the session is gone: after a successful reconnect the
        // method calls itself and returns that result, and if reconnect fails it returns null. Any
        // other reply containing the text "error" anywhere, even inside a data value, gives null.
        if (jsonStr.startsWith("{\"error\":1}")) {

            if (reconnect())
                ret = getAccountDataCurrent(search_type);
        } else if (jsonStr.contains("error")) {
            log.log(Level.SEVERE, "error during perfoming request:" + jsonStr + getDOMAIN() + params);

        } else {
            ret = jsonStr;
        }

        return ret;
    }

    /**
     * Searches items by property.
     *
     * @param itemsType
     * @param propName
     * @param propValueMask
     * @param sortType
     * @param force
     * @param flags
     * @param from
     * @param to
     * @return JSON respond
     */
    public String searchItemsByProperty(String itemsType, String propName, String propValueMask, String sortType, int force, long flags, long from, long to) {

        // Only propValueMask is URL-encoded; itemsType, propName and sortType go into the URL as
        // given, so they must already be valid in a query string.
        String ret = null;
        String encodedMask;

        try {
            encodedMask = URLEncoder.encode(propValueMask, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(BravaroInterface.class.getName()).log(Level.SEVERE, null, ex);
            return ret;
        }

        String serviceName = "core/search_items";
        // Example: ("avl_unit", "sys_name", "*", "sys_name", 1, 1, 0, 0) builds
        // {"spec":{"itemsType":"avl_unit","propName":"sys_name","propValueMask":"*","sortType":"sys_name"},"force":1,"flags":1,"from":0,"to":0};
        // URLEncoder leaves "*" unchanged.
        String params = "?svc=" + serviceName + "&params={\"spec\":{\"itemsType\":\"" + itemsType
                + "\",\"propName\":\"" + propName + "\",\"propValueMask\":\"" + encodedMask
                + "\",\"sortType\":\"" + sortType + "\"},\"force\":" + force + ",\"flags\":" + flags + ",\"from\":" + from + ",\"to\":" + to + "}&" + getSid_type() + "=" + getsID();
        URL url;
        try {
            url = new URL(getDOMAIN() + params);
            System.out.println(url);
        } catch (MalformedURLException ex) {
            log.log(Level.SEVERE, "Exception during combining url " + getDOMAIN() + params, ex);
            return ret;
        }

        BufferedReader bufReader;
        try {
            URLConnection urlCon = url.openConnection();

            // Same five-minute connect and read limits as loginCore, since a search may take
            // longer to answer than the other calls.
            urlCon.setConnectTimeout(5 * 60 * 1000);
            urlCon.setReadTimeout(5 * 60 * 1000);

            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (IOException ex) {
            log.log(Level.SEVERE, "connection failed " + getDOMAIN() + params, ex);
            return ret;
        }

        String jsonStr;
        try {
            jsonStr = bufReader.readLine();
            bufReader.close();
        } catch (IOException ex) {
            log.log(Level.SEVERE, "Respond was not obtained " + getDOMAIN() + params, ex);
            return ret;
        }

        // Unlike most methods here, the raw reply is returned even on error. If reconnect fails,
        // the original {"error":1} text is returned, and after a successful reconnect the retry's
        // reply replaces it.
        if (jsonStr.startsWith("{\"error\":1}")) {

            if (reconnect())
                jsonStr = searchItemsByProperty(itemsType, propName, propValueMask, sortType, force, flags, from, to);

        } else if (jsonStr.startsWith("{\"error\"")) {
            // The error test here is a prefix match on {"error", so a successful reply that merely
            // contains the word "error" is not logged as a failure.
            log.log(Level.SEVERE, "Error during perfoming request: " + jsonStr + getDOMAIN() + params);
        }
        ret = jsonStr;

        return ret;
    }

    /**
     * returns account data
     *
     * @param resourceId
     * @return
     */
    public String getAccountData(long resourceId) {

        String ret = null;
        String response = null;

        String serviceName = "account/get_account_data";
        // The same query string is built for the given itemId on each attempt, so a retry after
        // reconnect repeats the request with a fresh session id.
        String params = "?svc=" + serviceName + "&params={\"itemId\":" + resourceId + "}&" + getSid_type() + "=" + getsID();
        URL url;
        URLConnection urlCon = null;

        try {
            url = new URL(getDOMAIN() + params);
        } catch (MalformedURLException ex) {
            log.log(Level.SEVERE, "exception during combining url " + getDOMAIN() + params, ex);

            return ret;
        }

        try {
            urlCon = url.openConnection();
        } catch (IOException ex) {
            Logger.getLogger(BravaroInterface.class.getName()).log(Level.SEVERE, null, ex);
            return ret;
        }

        // This catch takes any Exception, not only IOException, and returns null.
        try {
            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (Exception ex) {
            Logger.getLogger(BravaroInterface.class.getName()).log(Level.SEVERE, null, ex);
            return ret;
        }

        try {
            response = bufReader.readLine();
            bufReader.close();
        } catch (IOException ex) {
            log.log(Level.SEVERE, "respond was not obtained " + getDOMAIN() + params, ex);
            // response is still null at this point, so a failed read returns null like the other
            // failure paths.
            return response;
        }

        // check error
        if (response.startsWith("{\"error\":1}")) {

            // After a successful login the method calls itself once more and returns that result;
            // if login fails, ret stays null.
            if (reconnect())
                ret = getAccountData(resourceId);

        } else if (response.contains("error")) {
            // Error replies other than code 1 are logged and handed back to the caller rather than
            // turned into null.
            log.log(Level.SEVERE, "error during perfoming request:" + response + getDOMAIN() + params);
            ret = response;
        } else {
            ret = response;
        }

        return ret;
    }

    /**
     * enables or disables an account
     *
     * @param resourceId
     * @param enable
     * @return error response, or null
     */
    public String enableAccount(long resourceId, boolean enable) {

        // Null means either success or no usable reply; only a server error, other than a lost
        // session, comes back as the reply text.
        String ret = null;
        String response = null;
        int bool;

        // The service receives the flag as a number: true becomes 1 and false becomes 0.
        bool = convertBooleanToDigit(enable);

        String serviceName = "account/enable_account";
        // For resourceId 42 and enable true the params are {"itemId":42,"enable":1}.
        String params = "?svc=" + serviceName + "&params={\"itemId\":" + resourceId + ",\"enable\":" + bool + "}&" + getSid_type() + "=" + getsID();
        URL url;
        URLConnection urlCon = null;

        try {
            url = new URL(getDOMAIN() + params);
        } catch (MalformedURLException ex) {
            log.log(Level.SEVERE, "exception during combining url " + getDOMAIN() + params, ex);

            return ret;
        }

        try {
            urlCon = url.openConnection();
        } catch (IOException ex) {
            Logger.getLogger(BravaroInterface.class.getName()).log(Level.SEVERE, null, ex);
            return ret;
        }

        try {
            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (IOException ex) {
            Logger.getLogger(BravaroInterface.class.getName()).log(Level.SEVERE, null, ex);
            return ret;
        }

        try {
            response = bufReader.readLine();
            bufReader.close();
        } catch (IOException ex) {
            log.log(Level.SEVERE, "respond was not obtained " + getDOMAIN() + params, ex);
            return response;
        }

        // check error
        if (response.startsWith("{\"error\":1}")) {

            if (reconnect())
                ret = enableAccount(resourceId, enable);

        } else if (response.contains("error")) {
            log.log(Level.SEVERE, "error during perfoming request:" + response + getDOMAIN() + params);
            ret = response;

        } else {
            // Success leaves ret null, so the caller sees null after the account state changes.
            log.log(Level.INFO, "account " + resourceId + " is enable: " + enable);

        }

        return ret;
    }

    /**
     *
     * @param msgIndex
     * @return
     */
    public String deleteMessage(int msgIndex) {
        String ret = null;

        String serviceName = "messages/delete_message";
        // For msgIndex 3 the params are {"msgIndex":3}; the request applies to the message set the
        // session has already loaded.
        String params = "?svc=" + serviceName + "&params={\"msgIndex\":" + msgIndex + "}&" + getSid_type() + "=" + getsID();

        URL url;
        try {
            url = new URL(getDOMAIN() + params);
        } catch (MalformedURLException ex) {
            log.log(Level.SEVERE, "exception during combining url " + getDOMAIN() + params, ex);
            return ret;
        }

        BufferedReader bufReader;
        try {
            URLConnection urlCon = url.openConnection();
            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));

        } catch (IOException ex) {
            log.log(Level.SEVERE, "connection failed " + getDOMAIN() + params, ex);
            return ret;
        }

        String jsonStr;
        try {
            jsonStr = bufReader.readLine();
            bufReader.close();
        } catch (IOException ex) {
            log.log(Level.SEVERE, "respond  was not obtained " + getDOMAIN() + params, ex);
            return ret;
        }

        if (jsonStr.startsWith("{\"error\":1}")) {

            if (reconnect())
                jsonStr = deleteMessage(msgIndex);

        } else if (jsonStr.contains("error")) {
            // Error kinds are found by whether the digit appears anywhere in the reply text: a "4"
            // is logged as a missing or last message, otherwise a "6" as a failed delete, and both
            // return null. An error reply with neither digit, such as {"error":7}, is returned as
            // is.
            if (jsonStr.contains("4")) {
                log.log(Level.SEVERE, "there is no such message or this message is the last one and thus can't be deleted: " + msgIndex + getDOMAIN() + params);
                jsonStr = null;
            } else if (jsonStr.contains("6")) {
                log.log(Level.SEVERE, "error deleting message " + msgIndex + getDOMAIN() + params);

                jsonStr = null;
            }
        } else {
            // On success the raw reply text is returned.
            log.log(Level.INFO, "message has been deleted:" + msgIndex);
        }
        ret = jsonStr;

        return ret;
    }

    /**
     *
     * @param unitId
     * @param lastTime
     * @param lastCount
     * @param flags
     * @param flagsMask
     * @param loadCount
     * @return
     */
    public String loadLastMessages(long unitId, long lastTime, long lastCount, int flags, int flagsMask, int loadCount) {

        String ret = null;

        String serviceName = "messages/load_last";
        // For unitId 10, lastTime 0, lastCount 5, flags 0, flagsMask 0, loadCount 5 the params are
        // {"itemId":10,"lastTime":0,"lastCount":5,"flags":0,"flagsMask":0,"loadCount":5}.
        String params = "?svc=" + serviceName + "&params={\"itemId\":" + unitId + ",\"lastTime\":" + lastTime
                + ",\"lastCount\":" + lastCount + ",\"flags\":" + flags
                + ",\"flagsMask\":" + flagsMask + ",\"loadCount\":" + loadCount + "}&" + getSid_type() + "=" + getsID();

        URL url;
        try {
            url = new URL(getDOMAIN() + params);
        } catch (MalformedURLException ex) {
            log.log(Level.SEVERE, "exception during combining url " + getDOMAIN() + params, ex);

            return ret;
        }

        BufferedReader bufReader;
        try {
            URLConnection urlCon = url.openConnection();
            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (IOException ex) {
            log.log(Level.SEVERE, "connection failed " + getDOMAIN() + params, ex);

            return ret;
        }

        String jsonStr;
        try {
            jsonStr = bufReader.readLine();
            bufReader.close();

        } catch (IOException ex) {
            log.log(Level.SEVERE, "respond  was not obtained " + getDOMAIN() + params, ex);
            return ret;
        }

        // After a lost session the retry's result replaces jsonStr; an unsuccessful reconnect
        // leaves the {"error":1} text, which is then returned.
        if (jsonStr.startsWith("{\"error\":1}")) {

            if (reconnect())
                jsonStr = loadLastMessages(unitId, lastTime, lastCount, flags, flagsMask, loadCount);

        } else if (jsonStr.contains("error")) {
            // Any other reply containing "error" becomes null, so callers cannot tell a service
            // error from a failed connection.
            log.log(Level.SEVERE, "messages were not obtained: " + jsonStr + url);

            jsonStr = null;
        } else {
            log.log(Level.INFO, "messages were obtained");
        }

        ret = jsonStr;

        return ret;
    }

    /**
     * Checks access rights to provided items for current user
     *
     * @param items Ordered list of items which must have same value of access
     * name
     * @param accessFlags
     * @param serviceName
     * @return error response, or null
     */
    public String accessRightCheck(long[] items, long accessFlags, String serviceName) {

        String ret = null;
        // The service is always core/check_items_billing, and the serviceName argument is sent
        // only as a JSON value. Arrays.toString gives "[1, 2, 3]" and removing spaces yields the
        // JSON array [1,2,3], or [] for an empty array. accessFlags is sent as a quoted string.
        String params = "?svc=" + "core/check_items_billing" + "&params={\"items\":" + Arrays.toString(items).replace(" ", "") + ",\"accessFlags\":\"" + accessFlags + "\",\"serviceName\":\"" + serviceName + "\"}&" + getSid_type() + "=" + getsID();
        URL url;

        try {
            url = new URL(getDOMAIN() + params);
        } catch (MalformedURLException ex) {
            log.log(Level.SEVERE, "exception during combining url " + getDOMAIN() + params, ex);

            return ret;
        }

        BufferedReader bufReader;
        try {
            URLConnection urlCon = url.openConnection();
            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (IOException ex) {
            log.log(Level.SEVERE, "connection failed " + getDOMAIN() + params, ex);
            return ret;
        }

        String jsonStr;
        try {
            jsonStr = bufReader.readLine();
            bufReader.close();

        } catch (IOException ex) {
            log.log(Level.SEVERE, "respond  was not obtained " + getDOMAIN() + params, ex);

            return ret;
        }

        if (jsonStr.startsWith("{\"error\":1}")) {

            if (reconnect())
                ret = accessRightCheck(items, accessFlags, serviceName);

        } else if (jsonStr.contains("error")) {
            log.log(Level.SEVERE, "error during acess check: " + jsonStr + getDOMAIN() + params);
            ret = jsonStr;
        } else {
            // Null on success follows the javadoc: only an error reply is returned as text.
            log.log(Level.INFO, "access was checked: " + jsonStr);
            ret = null;
        }

        return ret;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    /**
     *
     * @return uid
     */
    public long getUid() {
        return uid;
    }

    /**
     * Subclasses set this before login; loginCore reads it to find the session id in the login
     * reply.
     */
    protected void setSid_type2(String sessionType) {
        this.sid_type2 = sessionType;
    }

    protected String getSid_type2() {
        return sid_type2;
    }

    /**
     * Subclasses set this before any request; every request after login uses it as the name of the
     * session parameter.
     */
    protected void setSid_type(String sessionType) {
        this.sid_type = sessionType;
    }

    protected String getSid_type() {
        return sid_type;
    }

    /**
     * Returns the session id, logging in again once if there is none; null if
     * that fails.
     *
     * @return session id
     */
    public String getsID() {

        // When no session exists, reconnect logs in with the stored username and password; if that
        // fails, sID stays null and null is returned.
        if (sID == null) {

            reconnect();
        }
        return sID;
    }

    public long getTimeout() {
        return timeout;
    }

    protected String getDOMAIN() {
        return DOMAIN;
    }

    /**
     *
     * @param bufReader
     */
    protected void setBufReader(BufferedReader bufReader) {
        this.bufReader = bufReader;
    }

    protected void setsID(String sID) {
        this.sID = sID;
    }

    /**
     * delete units from message loader
     *
     * @return
     */
    public String cleanUpMessageLoader() {
        String ret = null;

        String serviceName = "messages/unload";
        // No retry on a lost session here: any reply containing "error", {"error":1} included, is
        // logged and returns null.
        String params = "?svc=" + serviceName + "&params={}&" + getSid_type() + "=" + getsID();

        URL url;
        try {
            url = new URL(getDOMAIN() + params);
        } catch (MalformedURLException ex) {
            log.log(Level.SEVERE, "Exception during combining url " + getDOMAIN() + params, ex);

            return ret;
        }

        BufferedReader bufReader;
        try {
            URLConnection urlCon = url.openConnection();
            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (IOException ex) {
            log.log(Level.SEVERE, "connection failed " + getDOMAIN() + params, ex);

            return ret;
        }

        String jsonStr;
        try {
            jsonStr = bufReader.readLine();
            bufReader.close();
        } catch (IOException ex) {
            log.log(Level.SEVERE, "respond  was not obtained " + getDOMAIN() + params, ex);
            return ret;
        }

        if (jsonStr.contains("error")) {
            log.log(Level.SEVERE, "error during perfoming request: " + jsonStr + getDOMAIN() + params);

            jsonStr = null;

        } else {
            log.log(Level.INFO, "Message loader has been cleaned up");
        }

        ret = jsonStr;

        return ret;
    }

    /**
     *
     * @param group
     * @param flag
     * @return
     */
    public String searchItemsCombiner(Vector<String> group, int flag) {

        String ret = null;

        // The subclass turns the group and flag into the batch body; the text is placed into the
        // URL unencoded after "params=".
        String subcommand = getSubSearchCommands(group, flag);

        String params = "?svc=core/batch&params=" + subcommand + "&" + getSid_type() + "=" + getsID();

        URL url;
        try {
            url = new URL(getDOMAIN() + params);

        } catch (MalformedURLException ex) {
            log.log(Level.SEVERE, "exception during combining url " + getDOMAIN() + params, ex);
            return ret;

        }

        BufferedReader bufReader;
        try {
            URLConnection urlCon = url.openConnection();

            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (IOException ex) {
            log.log(Level.SEVERE, "connection failed " + getDOMAIN() + params, ex);
            return ret;
        }

        String jsonStr;
        try {
            jsonStr = bufReader.readLine();
            bufReader.close();
        } catch (IOException ex) {
            log.log(Level.SEVERE, "respond was not obtained " + getDOMAIN() + params, ex);
            return ret;
        }

        // Any reply containing "error" gives null, and a lost session is not renewed or retried
        // here.
        if (jsonStr.contains("error")) {
            log.log(Level.SEVERE, "error during perfoming request: " + jsonStr + getDOMAIN() + params);
            ret = null;
        } else {
            log.log(Level.INFO, "Items have been obtained: " + jsonStr);
            ret = jsonStr;
        }

        return ret;
    }

    /**
     * Fixed search for all items of type avl_unit with name mask "*", force 1, flags 9, and range
     * 0 to 0xffffffff, the hexadecimal text sent as written; the session comes from getsID.
     */
    public String searchAllItems(String sessionId) {

        String ret = null;

        String serviceName = "core/search_items";
        String params = "?svc=" + serviceName + "&params={\"spec\":{\"itemsType\":\"avl_unit\",\"propName\":\"sys_name\",\"propValueMask\":\"*\",\"sortType\":\"\"},\"force\":1,\"flags\":9,\"from\":0,\"to\":0xffffffff}&" + getSid_type() + "=" + getsID();
        URL url;
        try {
            url = new URL(getDOMAIN() + params);
        } catch (MalformedURLException ex) {
            log.log(Level.SEVERE, "exception during combining url " + getDOMAIN() + params, ex);
            return ret;

        }

        BufferedReader bufReader;
        try {
            URLConnection urlCon = url.openConnection();

            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (IOException ex) {
            log.log(Level.SEVERE, "connection failed " + getDOMAIN() + params, ex);
            return ret;
        }

        String jsonStr;
        try {
            jsonStr = bufReader.readLine();
            bufReader.close();
        } catch (IOException ex) {
            log.log(Level.SEVERE, "respond  was not obtained " + getDOMAIN() + params, ex);
            return ret;
        }

        // Error handling matches searchItemsCombiner: null on any reply containing "error", with
        // no reconnect.
        if (jsonStr.contains("error")) {
            log.log(Level.SEVERE, "Error during perfoming request: " + jsonStr + getDOMAIN() + params);
            ret = null;
        } else {
            log.log(Level.INFO, "items have been obtained: " + jsonStr);
            ret = jsonStr;
        }

        return ret;
    }

    /**
     * Same fixed search as searchAllItems, for items of type avl_unit_group instead of avl_unit.
     */
    public String searchAllGroupsAndAllItems(String sessionId) {

        String ret = null;

        String serviceName = "core/search_items";
        String params = "?svc=" + serviceName + "&params={\"spec\":{\"itemsType\":\"avl_unit_group\",\"propName\":\"sys_name\",\"propValueMask\":\"*\",\"sortType\":\"\"},\"force\":1,\"flags\":9,\"from\":0,\"to\":0xffffffff}&" + getSid_type() + "=" + getsID();
        URL url;
        try {
            url = new URL(getDOMAIN() + params);
        } catch (MalformedURLException ex) {
            log.log(Level.SEVERE, "exception during combining url " + getDOMAIN() + params, ex);
            return ret;

        }

        BufferedReader bufReader;
        try {
            URLConnection urlCon = url.openConnection();

            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (IOException ex) {
            log.log(Level.SEVERE, "connection failed " + getDOMAIN() + params, ex);
            return ret;
        }

        String jsonStr;
        try {
            jsonStr = bufReader.readLine();
            bufReader.close();
        } catch (IOException ex) {
            log.log(Level.SEVERE, "respond  was not obtained " + getDOMAIN() + params, ex);
            return ret;
        }

        if (jsonStr.contains("error")) {
            log.log(Level.SEVERE, "error during perfoming request: " + jsonStr + getDOMAIN() + params);
            ret = null;
        } else {
            log.log(Level.INFO, "items have been obtained: " + jsonStr);
            ret = jsonStr;
        }

        return ret;
    }

    public boolean isAlive() {
        // Probes with account data type 1, so a lost session is renewed and retried inside
        // getAccountDataCurrent before the session is judged dead.
        return getAccountDataCurrent(1) != null;
    }

    /**
     * Function for internal use
     *
     * @param cmdOutVector
     * @param flag
     * @return
     */
    protected abstract String getSubSearchCommands(Vector<String> cmdOutVector, int flag);

    /**
     * Converts boolean to digit. <p> true = 1<br> false = 0
     *
     * @param input
     * @return corresponding integer value
     */
    protected int convertBooleanToDigit(boolean input) {
        int ret;
        // enableAccount uses this to send 0 or 1 in the JSON params.
        if (input) {
            ret = 1;
        } else {
            ret = 0;
        }
        return ret;
    }

    public boolean reconnect() {
        
        // Stays false when login fails or throws.
        boolean bool = false;

        try {
            // Sends the plain credentials stored by the last successful login; an IOException is
            // swallowed, so callers see only false.
            bool = login(getUsername(), getPassword());
        } catch (IOException ex) {

        }

        return bool;
    }

    /**
     * The operations below are declared without bodies, so each deployment subclass supplies its
     * own request format and reply handling.
     */
    abstract public String checkItemsBilling(long[] itemIds, String accessFlags, String serviceName);

    abstract public String getMessagesFromLoader(long lastTime, long lastCount);

    abstract public String updateRetranslator(long itemId, String retranslatorTypeId, String host, Integer port, Boolean masterModeAllowed, String resources, Boolean active, String login, String password, boolean asyncExport);

    abstract public String createRetranslator(long itemId, String name, String retranslatorTypeId, String host, Integer port, String resources, boolean active, boolean asyncExport, boolean persisteMsgBuffer);

    abstract public String updateHostMask(long itemId, String mask);

    abstract public String getMessagesByInterval(String returnMessages, long from, long to, int flags, int flagsMask, int rng);

    abstract public String saveMessagesToFiles(File filesPath, String fileSavingType, long timeout, long from, long to, int flags, int flagsMask, String format, int rng);

    abstract public String updateBillingSubPlans(long itemId, String plans);

    abstract public String createUser(String login, String password, long creatorId);

    abstract public String getLocations(double[] latLonDist);

    abstract public String deleteAccount(long itemId);

    abstract public String updateUserNotification(long itemId, long notifId, String notifName, String txtformat, String notifText, String activator, long period);

    abstract public String doPayment(long itemId, double account, int type, String returnInvoice);

    abstract public String updateCustomField(long itemId, long valId, String valName, String valParam1, String valParam2);

    abstract public String updateUserFlags(long itemId, long flags, long flagsMask);

    abstract public String createAccount(long itemId, String accountName);

    abstract public String createUnit(long itemId, String name, long unitTypeId);

    abstract public String searchItemById(long itemId, int dataFlag);

    /**
     * Each subclass decides how the SessionProperty key is turned into a request.
     */
    abstract public String getSessionProperty(SessionProperty sessionProp);

    abstract public String createUnitGroup(long itemId, String name);

    abstract public String getHardWareTypes();

    abstract public String sendSms(String unitOrPhone, String msg);

    abstract public String updateDealerRights(long itemId, boolean dealer);

    abstract public String updatePassword(long itemId, boolean type, String oldPassword, String newPassword);

    abstract public String updateAccountMinDays(long itemId, int minDays);

    abstract public String updateOperating(long itemId, boolean enable);

    abstract public String updateUnits(long itemId, String units);

    abstract public String updatePhoneNumber(long itemId, String phoneNumber);

    abstract public String getItemAccess(long itemId, String accountId);

    abstract public String updateUnitsForGroup(long itemId, int[] units);

    abstract public String renameItem(long itemId, String name);

    abstract public String createResource(long itemId, String name);

    abstract public String updateItemAccess(final long CR, final long SR, String flags);

    abstract public String updateAccountFlags(long itemId, double days);

    abstract public String updateUniqueID_IMEI(long itemId, String IMEI);

    abstract public String updateBillingService(long itemId, String tariffPlanId, int count, int extCount, String serviceId);

    abstract public String updateCustomProperty(long itemId, String propName, String propValue);

    abstract public String updateBillingPlan(final long CR, String plan);

    abstract public String deleteItem(long itemId);

}
