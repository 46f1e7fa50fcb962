package io.cyrizo.entity.rule;

/**
 * log-error-settings.json: the log error rules, global and by application, e.g.
 * {"globalSettings": [{"matchPatterns": ["OutOfMemoryError"]}], "appSettings": [{"appName": "shop",
 * "logRules": [{"matchPatterns": ["refused"], "count": 3, "timeWindow": "1m"}]}]}.
 */
public class LogErrorSettings extends Capture360Data {
}
