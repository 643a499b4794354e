/*
 * Holds a numbered choice with a label, or a default entry made by the no-argument constructor.
 * Equality and hash code use only code, so choices with the same code but different labels are
 * equal.
 */
package com.proxy.shadowsocks.view;

public class StarChoice {
    private int code;
    private String label;
    private boolean defaultChoice = false;
    private boolean selected = false;

    public StarChoice(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * The default entry has code 0 and no label, so it equals any choice built with code 0.
     */
    public StarChoice() {
        this.defaultChoice = true;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public boolean isDefault() {
        return defaultChoice;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StarChoice that = (StarChoice) o;

        if (code != that.code) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return code;
    }
}
