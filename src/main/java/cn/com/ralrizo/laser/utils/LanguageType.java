/*
 * Pairs each of two languages with its short code, which getLanguage() reads back.
 */
package cn.com.ralrizo.laser.utils;

/**
 * Language codes as Locale.getLanguage() reports them.
 */
public enum LanguageType {
    ENGLISH("en"),
    CHINESE("zh");

    private final String language;

    LanguageType(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }
}
