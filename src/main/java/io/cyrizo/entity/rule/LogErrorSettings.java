package io.cyrizo.entity.rule;

import java.util.LinkedHashMap;

/**
 * log-error-settings.json as written: its entries by name. Only the settings viewer reads it.
 */
public class LogErrorSettings extends LinkedHashMap<String, Object> {
}
