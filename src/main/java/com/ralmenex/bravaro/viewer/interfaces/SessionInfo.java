/*
 * Keeps one shared record of domain, user name, password, session id and Bravaro type. The record
 * is created lazily by getInstance and overwritten as a whole by setValues. free drops the static
 * reference, so the next getInstance call builds an empty record.
 */
package com.ralmenex.bravaro.viewer.interfaces;

public class SessionInfo {
    private static SessionInfo instance = null;
    private String domain;
    private String username;
    private String password;
    private String sID;
    private BravaroInterface.BravaroTypes bravaroType;

    private SessionInfo(){
    }

    /**
     * The instance is created on the first call. After free() a fresh instance with null fields is
     * returned, while references taken earlier still see the old values.
     */
    public static SessionInfo getInstance(){
        if(instance == null)
            instance = new SessionInfo();
        return instance;
    }

    public void setValues(String domain, String username, String password, String sID, BravaroInterface.BravaroTypes bravaroType){
        this.domain = domain;
        this.username = username;
        this.password = password;
        this.sID = sID;
        this.bravaroType = bravaroType;
    }

    public String getDomain(){
        return domain;
    }
    public String getUsername(){
        return username;
    }
    public String getPassword(){
        return password;
    }
    public String getsID(){
        return sID;
    }
    public BravaroInterface.BravaroTypes getBravaroType(){
        return bravaroType;
    }
    public void free(){
        instance = null;
    }
    @Override
    public String toString() {
        // A null type prints as "null" rather than throwing.
        return domain + " " + username + " " + password + " " + sID + " " + (bravaroType == null ? null : bravaroType.getType());
    }
}
