/*
 * Holds a report template's name and id, both fixed at construction.
 */
package com.ralmenex.bravaro.viewer.classes;

/**
 * A report template of the resource. The spinner shows its name.
 */
public class Report {
    private String name;
    private long id;

    public Report(String name, long id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        // Adapters that render items through toString show this name.
        return name;
    }
}
