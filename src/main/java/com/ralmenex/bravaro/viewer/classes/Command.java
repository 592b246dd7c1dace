/*
 * Holds one command's name, type, link type and description, parsed from JSON. The JsonObject
 * constructor reads the keys nm, cn, lt and cp and keeps the object for getAsJsonObject. The
 * JsonElement constructor reads n, c, t and p and leaves that object null. Which constructor runs
 * is chosen at compile time from the declared type of the argument.
 */
package com.ralmenex.bravaro.viewer.classes;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Command {

    private String name;
    private String type;
    private String linkType;
    private String description;
    private JsonObject jsonObject;

    /**
     * Конструктор вызывается, если приложение подключено к
     * Bravaro Professtional
     */
    public Command(JsonObject jsonObject){
        // Every key must be present: a missing key makes get return null, and getAsString then
        // throws.
        name = jsonObject.get("nm").getAsString();
        type = jsonObject.get("cn").getAsString();
        linkType = jsonObject.get("lt").getAsString();
        description = jsonObject.get("cp").getAsString();
        this.jsonObject = jsonObject;
    }

    /**
     * Конструктор вызывается, если приложение подключено к
     * Bravaro Local или Bravaro Hostor
     */
    public Command(JsonElement jsonElement) {
        name = jsonElement.getAsJsonObject().get("n").getAsString();
        type = jsonElement.getAsJsonObject().get("c").getAsString();
        linkType = jsonElement.getAsJsonObject().get("t").getAsString();
        description = jsonElement.getAsJsonObject().get("p").getAsString();
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getLinkType() {
        return linkType;
    }

    public String getDescription() {
        return description;
    }

    public JsonObject getAsJsonObject(){
        return jsonObject;
    }

    @Override
    public String toString() {
        return
                getName() + "  " + getType() + "  " +
                getLinkType() + "   " + getDescription();
    }
}
