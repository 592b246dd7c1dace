/*
 * Wraps a remote JSON-over-HTTP service. Each call appends a query string of the form
 * "?svc=<name>&params=<json>&<sid_type>=<session id>" to the domain, opens a URLConnection, reads
 * only the first line of the reply and returns that raw text or null. Session state is shared
 * across calls: login stores the session id, the credentials and uid; getsID logs in lazily; and a
 * reply starting with {"error":1} makes most methods call reconnect and then repeat themselves
 * with the same arguments. Subclasses must call setSid_type and setSid_type2, set bravaroType and
 * implement the abstract methods before any request can work. Some methods signal failure with
 * null, and a few do the reverse and return null on success.
 */
package com.ralmenex.bravaro.viewer.interfaces;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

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

public abstract class BravaroInterface {
    
    /**
     * Base address that every command string is appended to unchanged. getHost expects it to
     * contain "//" and, after that, a "/" that ends the host.
     */
    private String DOMAIN = null;
    /**
     * Set only by a successful login, so that reconnect can repeat the same login later.
     */
    private String username = null;
    private String password = null;
    
    /**
     * Service flavours. login reads uid from a different place for PRO and LOCAL and leaves it
     * untouched for HOSTING.
     */
    public enum BravaroTypes{
    	
    	PRO("pro"),
        HOSTING("hosting"),
        LOCAL("local");
    	
    	/**
    	 * Lowercase text of the flavour, returned by getType.
    	 */
    	private final String type;

    	private BravaroTypes(String type) {
    		this.type = type;
    	}
    	
    	public String getType() {
            return this.type;
        }
    }
    
    // лог
    protected static final Logger log = Logger.getLogger(BravaroInterface.class.getName());
    
    // JSON представление
    protected String jsonStr = null;
    /**
     * Shared reader used by getAccountDataCurrent, getAccountData and enableAccount. The other
     * request methods use a local reader instead.
     */
    protected BufferedReader bufReader;
    // идентификатор сессии
    private String sID = null;
    /**
     * Assigned only by login, and only for PRO and LOCAL. Otherwise it keeps its previous value,
     * which starts at 0.
     */
    protected long uid;
    private long timeout;
    
    // типы сервисов
    protected BravaroTypes bravaroType;
    /**
     * Name of the query parameter that carries the session id in every command, and of the reply
     * field that login reads the id from. Both stay null until a subclass sets them.
     */
    protected String sid_type = null;
    protected String sid_type2 = null;
    
    // Конструктор
    public BravaroInterface(String domain){
        // Only stores the address. No network traffic happens until the first request.
        this.DOMAIN = domain;
    }

    /*получить id сессии*/
    public String login(String username, String password) throws IOException{

        // параметры
        String username_enc = URLEncoder.encode(username, "UTF-8");
        // Both credentials are URL-encoded as UTF-8 before being placed inside the params JSON, so
        // a space is sent as "+". The login request goes through sendRequest and so gets the
        // five-minute timeouts.
        String password_enc = URLEncoder.encode(password, "UTF-8");
        // команда
        String command = "?svc=core/login&params={\"user\":\"" + username_enc + "\",\"password\":\"" + password_enc + "\"}";
        // A null here means the URL, the connection or the read failed, and login passes that null
        // back to the caller.
        String login_respond = sendRequest(this.getDomain()+command);
        if (login_respond == null) {
            login_respond = null;
        } else {
        	
            String sid = null;
            // JSON представление
            JsonParser parser = new JsonParser();
            JsonElement e = null;
            try {
                 // A reply that is not valid JSON is logged and yields null, so the caller cannot
                 // tell it apart from a network failure.
                 e = parser.parse(login_respond);
            } catch (JsonParseException jsonException) {
                log.log(Level.SEVERE, "JSON object was not parsed ");
                return null;
            }
            JsonObject tree = e.getAsJsonObject();
            try {
                    // Any exception here, for example a missing field, leaves sid null. The raw
                    // server reply is then returned unchanged, so the caller sees the server's own
                    // error text.
                    sid = tree.get(this.getSid_type2()).getAsString();
            }
            catch(Exception ex){
            }
            
            // Session id, credentials and uid are stored only after a session id has been found,
            // so a failed login never overwrites a working session.
            if (sid!=null){
                // устанавливаем параметры
                this.setsID(sid);
                this.setUsername(username);
                this.setPassword(password);                
                // For PRO the uid comes from a top-level "uid" field, so {"uid":"123"} gives 123.
                // For LOCAL it comes from user.id.
                if (bravaroType==BravaroInterface.BravaroTypes.PRO)this.uid = Long.parseLong(tree.get("uid").getAsString());
                if (bravaroType==BravaroInterface.BravaroTypes.LOCAL)this.uid = Long.parseLong(((JsonObject) tree.get("user")).get("id").getAsString());
                log.log(Level.INFO, "connection to "+this.getClass().getName()+" was initialized. uid: "+this.uid);
                // Success is reported as "{}" rather than the full reply. Because it contains no
                // "error", reconnect counts it as a success.
                login_respond = "{}";
            }
        }
        return login_respond;
    }



    public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/*закрыть сессию*/
    public boolean logout() {

        // With no open session there is nothing to close, so the method returns true without any
        // request.
        boolean res = true;
        // The field is read directly instead of through getsID, which would start a login just to
        // end it again. Inside the branch, getsID returns the existing id.
        if (this.sID != null) {
            String command = "?svc=core/logout&params={}&".concat(this.getSid_type()).concat("=").concat(this.getsID());
            String body = sendRequest(this.getDomain() + command);
            if (body == null) {
                res = false;
            } else if (body.startsWith("{\"error\":0}")) {
                    log.log(Level.INFO, "connection was closed, session id: " + this.getsID());
                    this.setsID(null);
                } else {
                    log.log(Level.SEVERE, "connection was not closed; connection info: " + body + ", " + this.getDomain() + command);
                    res = false;
                }
        }
        return res;
    }

    

    /* получение данных текущего аккаунта*/
    public String getAccountDataCurrent(int itemID) {

        // itemID is sent as the numeric "type" parameter. No timeouts are set here, so the
        // URLConnection defaults apply, unlike in sendRequest and searchItemsByProperty.
        String result = null;
        // строим команду
        String command = "?svc=core/get_account_data&params={\"type\":" + itemID + "}&" + this.getSid_type() + "=" + this.getsID();
        URL hostAddr = null;
        URLConnection urlCon = null;
        try {
            hostAddr = new URL(this.getDomain() + command);
        } catch (MalformedURLException e) {
            log.log(Level.SEVERE, "exception during combining url " + this.getDomain() + command, e);
            return result;
        }
        try {
            urlCon = hostAddr.openConnection();
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(BravaroInterface.class.getName()).log(Level.SEVERE, null, ex);
            return result;
        }
        try {
            // Assigns the shared bufReader field instead of a local reader.
            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(BravaroInterface.class.getName()).log(Level.SEVERE, null, ex);
            return result;
        }
        try {
            // получаем ответ
            String input = bufReader.readLine();
            bufReader.close();
            // An expired or invalid session reply triggers one reconnect followed by a fresh call
            // with the same itemID. If reconnect fails, the result stays null.
            if (input.startsWith("{\"error\":1}")) {
                if (this.reconnect())
                    result = this.getAccountDataCurrent(itemID);
            } else if (input.contains("error")) {
                log.log(Level.SEVERE, "error during perfoming request:" + input + this.getDomain() + command);
            } else {
                result = input;
            }
        } catch (IOException ieo) {
            log.log(Level.SEVERE, "respond was not obtained " + this.getDomain() + command, ieo);
        }
        return result;
    }

    /* поиск по свойствам */
    public String searchItemsByProperty(String itemsType, String propName, String propValueMask, String sortType, int force, long flags, long from, long to) {

        String spropValueMask_enc;
        URL hostAddr = null;
        URLConnection urlCon = null;
        BufferedReader bufReader = null;
        spropValueMask_enc = null;
        try {
            // Only the value mask is URL-encoded. itemsType, propName and sortType go into the URL
            // exactly as given, so they must already be URL-safe.
            spropValueMask_enc = URLEncoder.encode(propValueMask, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            java.util.logging.Logger.getLogger(BravaroInterface.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        // Example: itemsType "avl_unit", mask "*", from 0, to 10 gives params
        // {"spec":{...,"propValueMask":"*",...},"force":...,"from":0,"to":10}.
        String command = "?svc=core/search_items&params={\"spec\":{\"itemsType\":\"" + itemsType + "\","
                + "\"propName\":\"" + propName + "\","
                + "\"propValueMask\":\"" + spropValueMask_enc + "\",\"sortType\":\"" + sortType + "\"},"
                + "\"force\":" + force + ",\"flags\":" + flags + ",\"from\":" + from + ",\"to\":" + to + "}&" + this.getSid_type() + "=" + this.getsID();
        try {
            hostAddr = new URL(this.getDomain() + command);
        } catch (MalformedURLException e) {
            log.log(Level.SEVERE, "Exception during combining url " + this.getDomain() + command, e);
            return null;
        }
        try {
            urlCon = hostAddr.openConnection();
            // 300000 ms is five minutes, the same as in sendRequest.
            urlCon.setConnectTimeout(300000);
            urlCon.setReadTimeout(300000);
            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (IOException ieo) {
            log.log(Level.SEVERE, "connection failed " + this.getDomain() + command, ieo);
            return null;
        }
        String input = null;
        try {
            // получаем ответ
            input = bufReader.readLine();
            bufReader.close();
        } catch (IOException ieo) {
            log.log(Level.SEVERE, "Respond was not obtained " + this.getDomain() + command, ieo);
            return null;
        }
        // If reconnect fails, the original {"error":1} text is returned, because input is not
        // replaced.
        if (input.startsWith("{\"error\":1}")) {
            if (this.reconnect())
                input = this.searchItemsByProperty(itemsType, propName, propValueMask, sortType, force, flags, from, to);
        } else if (input.startsWith("{\"error\"")) {
            log.log(Level.SEVERE, "Error during perfoming request: " + input + this.getDomain() + command);
        }
        return input;
    }

    

    /* получение информации по аккаунту */
    public String getAccountData(long itemID) {
        String result = null;
        String input = null;
        URL hostAddr = null;
        URLConnection urlCon = null;
        // строим команду
        String command = "?svc=account/get_account_data&params={\"itemId\":" + itemID + "}&" + this.getSid_type() + "=" + this.getsID();
        try {
            hostAddr = new URL(this.getDomain() + command);
        } catch (MalformedURLException e) {
            log.log(Level.SEVERE, "exception during combining url " + this.getDomain() + command, e);
            return result;
        }
        try {
            urlCon = hostAddr.openConnection();
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(BravaroInterface.class.getName()).log(Level.SEVERE, null, ex);
            return result;
        }
        try {
            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(BravaroInterface.class.getName()).log(Level.SEVERE, null, ex);
            return result;
        }
        try {
            // получаем ответ
            input = bufReader.readLine();
            bufReader.close();
        } catch (IOException ieo) {
            log.log(Level.SEVERE, "respond was not obtained " + this.getDomain() + command, ieo);
            // input is still null at this point, so a read failure returns null.
            return input;
        }
        if (input.startsWith("{\"error\":1}")) {
            if (this.reconnect())
                result = this.getAccountData(itemID);
        } else if (input.contains("error")) {
            log.log(Level.SEVERE, "error during perfoming request:" + input + this.getDomain() + command);
            result = input;
        } else {
            result = input;
        }
        return result;
    }

    

    public String enableAccount(long itemId, boolean enable) {
        String result = null;
        String input = null;
        URL hostAddr = null;
        URLConnection urlCon = null;
        // The service expects the flag as a number, so true is sent as 1 and false as 0.
        int enable_int = this.convertBooleanToDigit(enable);
        // строим команду
        String command = "?svc=account/enable_account&params={\"itemId\":" + itemId + ",\"enable\":" + enable_int + "}&" + this.getSid_type() + "=" + this.getsID();
        try {
            hostAddr = new URL(this.getDomain() + command);
        } catch (MalformedURLException e) {
            log.log(Level.SEVERE, "exception during combining url " + this.getDomain() + command, e);
            return result;
        }
        try {
            urlCon = hostAddr.openConnection();
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(BravaroInterface.class.getName()).log(Level.SEVERE, null, ex);
            return result;
        }
        try {
            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(BravaroInterface.class.getName()).log(Level.SEVERE, null, ex);
            return result;
        }
        try {
            // получаем ответ
            input = bufReader.readLine();
            bufReader.close();
        } catch (IOException ieo) {
            log.log(Level.SEVERE, "respond was not obtained " + this.getDomain() + command, ieo);
            return input;
        }
        if (input.startsWith("{\"error\":1}")) {
            if (this.reconnect())
                result = this.enableAccount(itemId, enable);
        } else if (input.contains("error")) {
            log.log(Level.SEVERE, "error during perfoming request:" + input + this.getDomain() + command);
            result = input;
        } else {
            // On success the result is left null. Null is therefore returned both on success and
            // on a connection failure, while a server error returns the error text.
            log.log(Level.INFO, "account " + itemId + " is enable: " + enable);
        }
        return result;
    }

    

    /* удаление сообщения */
    public String deleteMessage(int msgIndex) {
        String result = null;
        String input = null;
        URL hostAddr = null;
        URLConnection urlCon = null;
        BufferedReader bufReader = null;
        // строим команду
        String command = "?svc=messages/delete_message&params={\"msgIndex\":" + msgIndex + "}&" + this.getSid_type() + "=" + this.getsID();
        try {
            hostAddr = new URL(this.getDomain() + command);
        } catch (MalformedURLException e) {
            log.log(Level.SEVERE, "exception during combining url " + this.getDomain() + command, e);
            return result;
        }
        try {
            urlCon = hostAddr.openConnection();
            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (IOException ieo) {
            log.log(Level.SEVERE, "connection failed " + this.getDomain() + command, ieo);
            return result;
        }
        try {
            // получаем ответ
            input = bufReader.readLine();
            bufReader.close();
        } catch (IOException ieo) {
            log.log(Level.SEVERE, "respond  was not obtained " + this.getDomain() + command, ieo);
            return result;
        }
        if (input.startsWith("{\"error\":1}")) {
            if (this.reconnect())
                result = this.deleteMessage(msgIndex);
        } else if (input.contains("error")) {
            result = input;
            // Error kinds are told apart by a digit appearing anywhere in the text, and "4" is
            // tested first. So {"error":4} and {"error":6} give null, while something like
            // {"error":7} is returned as text.
            if (input.contains("4")) {
                log.log(Level.SEVERE, "there is no such message or this message is the last one and thus can't be deleted: " + msgIndex + this.getDomain() + command);
                result = null;
            } else if (input.contains("6")) {
                log.log(Level.SEVERE, "error deleting message " + msgIndex + this.getDomain() + command);
                result = null;
            }
        } else {
            log.log(Level.INFO, "message has been deleted:" + msgIndex);
            // On success the server reply is returned.
            result = input;
        }
        return result;
    }

    

    /* получение сообщений объекта */
    public String loadLastMessages(long unitItemID, long lastTime, long lastCount, int flags, int flagsMask, int loadCount) {
        String result = null;
        String input = null;
        URL hostAddr = null;
        URLConnection urlCon = null;
        BufferedReader bufReader = null;
        // строим команду
        String command = "?svc=messages/load_last&params={\"itemId\":" + unitItemID
                + ",\"lastTime\":" + lastTime
                + ",\"lastCount\":" + lastCount
                + ",\"flags\":" + flags
                + ",\"flagsMask\":" + flagsMask
                + ",\"loadCount\":" + loadCount + "}&" + this.getSid_type() + "=" + this.getsID();
        try {
            hostAddr = new URL(this.getDomain() + command);
        } catch (MalformedURLException e) {
            log.log(Level.SEVERE, "exception during combining url " + this.getDomain() + command, e);
            return result;
        }
        try {
            urlCon = hostAddr.openConnection();
            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (IOException ieo) {
            log.log(Level.SEVERE, "connection failed " + this.getDomain() + command, ieo);
            return result;
        }
        try {
            // получаем ответ
            input = bufReader.readLine();
            bufReader.close();
        } catch (IOException ieo) {
            log.log(Level.SEVERE, "respond  was not obtained " + this.getDomain() + command, ieo);
            return result;
        }

        if (input.startsWith("{\"error\":1}")) {
            if (this.reconnect())
                result = this.loadLastMessages(unitItemID, lastTime, lastCount, flags, flagsMask, loadCount);
        } else if (input.contains("error")) {
            // Logs the URL object rather than domain plus command; both name the same address.
            log.log(Level.SEVERE, "messages were not obtained: " + input + hostAddr);
            result = null;
        } else {
            log.log(Level.INFO, "messages were obtained");
            result = input;
        }
        return result;
    }

    /* проверка доступов */
    public String accessRightCheck(long[] items, long accessFlags, String serviceName) {
        String result = null;
        String input = null;
        URL hostAddr = null;
        URLConnection urlCon = null;
        BufferedReader bufReader = null;
        // строим команду
        String command = "?svc=core/check_items_billing&params={\"items\":" + Arrays.toString(items).replace(" ", "")
                + ",\"accessFlags\":\"" + accessFlags
                + "\",\"serviceName\":\"" + serviceName + "\"}&" + this.getSid_type() + "=" + this.getsID();
        try {
            hostAddr = new URL(this.getDomain() + command);
        } catch (MalformedURLException e) {
            log.log(Level.SEVERE, "exception during combining url " + this.getDomain() + command, e);
            return result;
        }
        try {
            urlCon = hostAddr.openConnection();
            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (IOException ieo) {
            log.log(Level.SEVERE, "connection failed " + this.getDomain() + command, ieo);
            return result;
        }
        try {
            // получаем ответ
            input = bufReader.readLine();
            bufReader.close();
        } catch (IOException ieo) {
            log.log(Level.SEVERE, "respond  was not obtained " + this.getDomain() + command, ieo);
            return result;
        }

        if (input.startsWith("{\"error\":1}")) {
            if (this.reconnect())
                result = this.accessRightCheck(items, accessFlags, serviceName);
        } else if (input.contains("error")) {
            log.log(Level.SEVERE, "error during acess check: " + input + this.getDomain() + command);
            result = input;
        } else {
            log.log(Level.INFO, "access was checked: " + input);
            // A successful check returns null and a server error returns the error text, so null
            // means "passed" only when no connection error was logged.
            result = null;
        }
        return result;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return this.username;
    }

    public long getUid() {
        return uid;
    }

    
    /**
     * Field in the login reply that holds the session id, looked up by login.
     */
    protected void setSid_type2(String sid_type2) {
		this.sid_type2 = sid_type2;
	}

	protected String getSid_type2() {
		return this.sid_type2;
	}

	/**
	 * Query parameter name that every command uses to pass the session id.
	 */
	protected void setSid_type(String sid_type) {
        this.sid_type = sid_type;
    }

    protected String getSid_type() {
        return this.sid_type;
    }
    
    // очистка загрузчика сообщения
    public String cleanUpMessageLoader() {
        String result = null;
        String input = null;
        URL hostAddr = null;
        URLConnection urlCon = null;
        BufferedReader bufReader = null;
        // строим команду
        String command = "?svc=messages/unload&params={}&" + this.getSid_type() + "=" + this.getsID();
        try {
            hostAddr = new URL(this.getDomain() + command);
        } catch (MalformedURLException e) {
            log.log(Level.SEVERE, "Exception during combining url " + this.getDomain() + command, e);
            return result;
        }
        try {
            urlCon = hostAddr.openConnection();
            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (IOException ieo) {
            log.log(Level.SEVERE, "connection failed " + this.getDomain() + command, ieo);
            return result;
        }
        try {
            // получаем ответ
            input = bufReader.readLine();
            bufReader.close();
        } catch (IOException ieo) {
            log.log(Level.SEVERE, "respond  was not obtained " + this.getDomain() + command, ieo);
            return result;
        }
        if (input.contains("error")) {
            log.log(Level.SEVERE, "error during perfoming request: " + input + this.getDomain() + command);
            result = null;
        } else {
            log.log(Level.INFO, "Message loader has been cleaned up");
            result = input;
        }
        return result;
    }

    /* пакетный посыл запроса */
    public String searchItemsCombiner(Vector<String> subs, int force) {
        String result = null;
        // подготавливаем подкоманды 
        String sub_commands = this.getSubSearchCommands(subs, force);
        // строим полную команду
        String command = "?svc=core/batch" + "&params=" + sub_commands
                + "&" + this.getSid_type() + "=" + this.getsID();
        URL hostAddr = null;
        URLConnection urlCon = null;
        BufferedReader bufReader = null;
        try {
            hostAddr = new URL(this.getDomain() + command);
        } catch (MalformedURLException e) {
            log.log(Level.SEVERE, "exception during combining url " + this.getDomain() + command, e);
            return result;
        }
        try {
            urlCon = hostAddr.openConnection();
            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (IOException ieo) {
            log.log(Level.SEVERE, "connection failed " + this.getDomain() + command, ieo);
            return result;
        }
        String input = null;
        try {
            // получаем ответ
            input = bufReader.readLine();
            bufReader.close();
        } catch (IOException ieo) {
            log.log(Level.SEVERE, "respond was not obtained " + this.getDomain() + command, ieo);
            return result;
        }
        // There is no reconnect on {"error":1}; every reply containing "error" gives null.
        if (input.contains("error")) {
            log.log(Level.SEVERE, "error during perfoming request: " + input + this.getDomain() + command);
            result = null;
        } else {
            result = input;
            log.log(Level.INFO, "Items have been obtained: " + input);
        }
        return result;
    }

    public String searchAllItems(String login) {
        String result = null;
        // Fixed search over every item of type avl_unit with mask "*". The range is sent literally
        // as from 0 to 0xffffffff inside the params text. The login argument is not used to build
        // the request.
        String command = "?svc=core/search_items"
                + "&params={\"spec\":"
                + "{\"itemsType\":\"avl_unit\",\"propName\":\"sys_name\",\"propValueMask\":\"*\",\"sortType\":\"\"},"
                + "\"force\":1,\"flags\":9,\"from\":0,\"to\":0xffffffff}"
                + "&" + this.getSid_type() + "=" + this.getsID();
        URL hostAddr = null;
        URLConnection urlCon = null;
        BufferedReader bufReader = null;
        try {
            hostAddr = new URL(this.getDomain() + command);
        } catch (MalformedURLException e) {
            log.log(Level.SEVERE, "exception during combining url " + this.getDomain() + command, e);
            return result;
        }
        try {
            urlCon = hostAddr.openConnection();
            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (IOException ieo) {
            log.log(Level.SEVERE, "connection failed " + this.getDomain() + command, ieo);
            return result;
        }
        String input = null;
        try {
            // получаем ответ
            input = bufReader.readLine();
            bufReader.close();
        } catch (IOException ieo) {
            log.log(Level.SEVERE, "respond  was not obtained " + this.getDomain() + command, ieo);
            return result;
        }
        if (input.contains("error")) {
            log.log(Level.SEVERE, "Error during perfoming request: " + input + this.getDomain() + command);
            result = null;
        } else {
            result = input;
            log.log(Level.INFO, "items have been obtained: " + input);
        }
        return result;
    }

    public String searchAllGroupsAndAllItems(String login) {
        String result = null;
        // Same fixed search as searchAllItems, except that itemsType is avl_unit_group, so the
        // query itself covers only groups.
        String command = "?svc=core/search_items"
                + "&params={\"spec\":"
                + "{\"itemsType\":\"avl_unit_group\",\"propName\":\"sys_name\",\"propValueMask\":\"*\",\"sortType\":\"\"},"
                + "\"force\":1,\"flags\":9,\"from\":0,\"to\":0xffffffff}"
                + "&" + this.getSid_type() + "=" + this.getsID();
        URL hostAddr = null;
        URLConnection urlCon = null;
        BufferedReader bufReader = null;
        try {
            hostAddr = new URL(this.getDomain() + command);
        } catch (MalformedURLException e) {
            log.log(Level.SEVERE, "exception during combining url " + this.getDomain() + command, e);
            return result;
        }
        try {
            urlCon = hostAddr.openConnection();
            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (IOException ieo) {
            log.log(Level.SEVERE, "connection failed " + this.getDomain() + command, ieo);
            return result;
        }
        String input = null;
        try {
            // получаем ответ
            input = bufReader.readLine();
            bufReader.close();
        } catch (IOException ieo) {
            log.log(Level.SEVERE, "respond  was not obtained " + this.getDomain() + command, ieo);
            return result;
        }
        if (input.contains("error")) {
            log.log(Level.SEVERE, "error during perfoming request: " + input + this.getDomain() + command);
            result = null;
        } else {
            result = input;
            log.log(Level.INFO, "items have been obtained: " + input);
        }
        return result;
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isAlive() {
        // Because getAccountDataCurrent reconnects on {"error":1}, checking liveness can also
        // renew an expired session.
        return this.getAccountDataCurrent(1) != null;
    }

    public String getDomain() {
        return this.DOMAIN;
    }
    

    protected int convertBooleanToDigit(boolean input) {
        // true maps to 1 and false to 0, as enableAccount sends them.
        return input ? 1 : 0;
    }

    public boolean reconnect() {
        boolean result = false;

        String response = null;
        try {
            // Repeats login with the stored credentials. An IOException from login is swallowed
            // and reported as false.
            response = this.login(this.getUsername(), this.getPassword());
            if (response != null) {
                // login returns "{}" on success, so any non-null reply without "error" counts as
                // reconnected.
                if (!response.contains("error"))result = true;
            }
        } catch (IOException ex) {
        }
        return result;
    }

    public String calcLastMessage(long objId, int flag) {
        // формируем команду
        String command = "?svc=unit/calc_last_message&params={\"unitId\":" + objId + ",\"sensors\":[" + flag + "]}&" + this.getSid_type() + "=" + this.getsID();
        // посылаем запрос
        String result = sendRequest(this.getDomain() + command);
        if (result == null) {
            result = null;
        } else if (result.contains("error")) {
            log.log(Level.SEVERE, "error during perfoming request: " + result + this.getDomain() + command);
            result = null;
        } else {
            log.log(Level.INFO, "Items have been obtained: " + result);
        }
        return result;
    }
    
    
    // сеттеры
    protected void setBufReader(BufferedReader bufReader) {
        // Replaces the shared reader that the three methods using the field then overwrite on
        // their next call.
        this.bufReader = bufReader;
    }

    protected void setsID(String sID) {
        this.sID = sID;
    }
    
    public String getsID() {
        // Every command builder calls getsID. The first request after a logout, or before any
        // login, therefore performs a login first.
        if (this.sID == null) {
            // One attempt: if the login fails, sID stays null and the request fails.
            this.reconnect();
        }
        return sID;
    }
    
    public String getHost(){
    	String host = this.DOMAIN.substring(this.DOMAIN.indexOf("//")+2);
    	return this.DOMAIN.substring(0,this.DOMAIN.indexOf("//")+2)+host.substring(0,host.indexOf("/"));
    }

    public BravaroTypes getBravaroType() {
        return bravaroType;
    }

    // строит url экспорта результатов отчёта
    public String exportResults(int report_format) {
        // Only builds a URL and sends nothing. report_format is sent as a number, and the rest of
        // the export options are fixed.
        String params = "{\"format\":" + report_format
                + ",\"pageOrientation\":\"portrait\",\"pageSize\":\"a4\",\"pageWidth\":\"0\",\"coding\":\"utf8\",\"delimiter\":\"semicolon\",\"headings\":1,\"compress\":\"0\",\"attachMap\":\"0\",\"hideMapBasis\":\"0\",\"outputFileName\":\"garage_mobile_report\"}";
        // Only this command encodes params with Uri.encode; the others concatenate their JSON as
        // it is. getsID may still log in while the URL is being built.
        return this.getDomain() + "?svc=report/export_result&params=" + Uri.encode(params) + "&" + this.getSid_type() + "=" + this.getsID();
    }
    
    // интерактивная часть

    public abstract String searchItemById(long itemId, int flags);

    /**
     * Of the abstract methods, this class itself calls only getSubSearchCommands, from
     * searchItemsCombiner. The rest exist for callers of a subclass.
     */
    public abstract String getLocations(double[] coords);

    public abstract String executeReport(long resourceId, long templateId, long objectId, long objectSecondaryId, long timeFrom, long timeTo, int flags, long tzOffset);

    public abstract String getUnitIconUrl(long itemId, int size);

    public abstract String createImageRenderer(long tzOffset, String language);

    public abstract String getTileUrl(int x, int y, int zoom, String renderer);

    public abstract String sendCommandToUnit(long unitId, String commandName, String param, String linkType);

    /**
     * The returned text is placed directly after "params=" in the batch request, so it must
     * already be valid in a URL.
     */
    protected abstract String getSubSearchCommands(Vector<String> itemIds, int flags);

	public abstract String createMessagesLayer(String layerName, String renderer, long unitId, long timeFrom, long timeTo, int tripDetector, String trackColor, int trackWidth, int arrows, int points, String pointColor, int annotations);

	public abstract String getLayerUrlTemplate(String renderer);

	public enum SessionProperty {
    	sdk_msg_export_active,
    	sdk_poi_export_active,
    	sdk_zone_export_active,
    	sdk_exec_report_active,
    	authorized_user
    }
    
    // send request
    protected String sendRequest(String url) {

        // Used by login and calcLastMessage. It returns null on a malformed URL, on a connection
        // or read failure, or when the reply is empty, because readLine returns null at end of
        // stream.
        URL hostAddr = null;
        String body;
        BufferedReader br;
        URLConnection urlCon;
        try {
            hostAddr = new URL(url);
        } catch (MalformedURLException e) {
            log.log(Level.SEVERE, "Exception during combining url " + this.getDomain(), e);
            return null;
        }
        try {
            urlCon = hostAddr.openConnection();
            // 5*60*1000 = 300000 ms for both the connect and read timeouts.
            urlCon.setConnectTimeout(5*60*1000);    //5 mins
            urlCon.setReadTimeout(5*60*1000);
            br = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (IOException ieo) {
        	// Errors log only the domain, not the full URL that was requested.
        	log.log(Level.SEVERE, "connection failed " + this.getDomain(), ieo);
            return null;
        }
        try {
            // получаем ответ
            body = br.readLine();
            br.close();
        } catch (IOException ieo) {
            log.log(Level.SEVERE, "Respond was not obtained " + this.getDomain(), ieo);
            return null;
        }
        return body;
    }
}
