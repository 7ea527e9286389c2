/*
 * Stand-in for the platform's multi-language text: the host has one language, so the text is
 * the display name as the data file gives it.
 */
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    /** The text in the current user's language. */
    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
