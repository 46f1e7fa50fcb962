/*
 * Returns one kind of settings, picked by a type key, as pretty-printed JSON text. A static map,
 * filled once when the class loads, ties each key to a loader that takes the request.
 * getSettingsJson runs the matching loader and passes any non-null result to buildJson, which
 * prints JSONObject values itself and everything else with Jackson. Discard, log error,
 * auto-delete and admin access settings are cached in static fields shared by every instance,
 * while the XML keys yield the raw file text rather than parsed settings.
 */
package com.renvalor.ycrash.EE.settings;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.renvalor.entity.threshold.ThresholdSettings;
import com.renvalor.framework.servlet.YcrashSettingsEEServlet;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.ThresholdLoader;
import com.renvalor.ycrash.adminaccess.entity.AdminAccessSettingsData;
import com.renvalor.ycrash.api.AdminAccessFilter;
import com.renvalor.ycrash.entity.discard.DiscardSettings;
import com.renvalor.ycrash.orchestrator.delete.AutoDeleteSettingsData;
import com.renvalor.ycrash.ui.delete.AutoDeleteIncidentsServlet;
import com.renvalor.ycrash.util.DiscardRuleSettings;

import io.cyrizo.entity.rule.LogErrorSettings;
import io.cyrizo.errorrule.LogErrorRuleSettings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class EESettingsJson {
    /**
     * Filled only by the static block below, so its keys are the full set of accepted type names.
     */
    private static final Map<String, Function<HttpServletRequest, Object>> settingsLoaders = new HashMap<>();
    private static final Logger s_logger = LogManager.getLogger(YcrashSettingsEEServlet.class);
    /**
     * These four caches stay null until their loader returns a non-null value, so a null load is
     * retried on the next request.
     */
    private static DiscardSettings discardsettings;
    private static LogErrorSettings logErrorSettings;
    private static AutoDeleteSettingsData autoDeleteSettingsData;
    private static AdminAccessSettingsData adminAccessSettingsData;

    static {
        // Each XML key is also the name of the file read from the upload folder.
        settingsLoaders.put("h2-connector.xml", req -> getXmlSettings("h2-connector.xml"));
        settingsLoaders.put("storage.xml", req -> getXmlSettings("storage.xml"));
        settingsLoaders.put("key-registry.xml", req -> getXmlSettings("key-registry.xml"));
        settingsLoaders.put("saml.xml", req -> getXmlSettings("saml.xml"));
        settingsLoaders.put("mssql-connector.xml", req -> getXmlSettings("mssql-connector.xml"));
        settingsLoaders.put("discard", req -> getDiscardSettings());
        settingsLoaders.put("logError", req -> getLogErrorRuleSettings());
        settingsLoaders.put("threshold", req -> ThresholdLoader.settings(req));
        settingsLoaders.put("autoDelete", req -> getAutoDeleteSettingsData());
        settingsLoaders.put("adminaccess", req -> getAdminAccessSettingsData());
        settingsLoaders.put("googleCloudStorage", req -> FileUtil.loadGCSStorageProperties());
    }

    /**
     * Returns null for an unknown type, a null loader result, empty threshold settings or a
     * serialization failure, so callers cannot tell these cases apart.
     */
    public String getSettingsJson(String type, HttpServletRequest request) {
        Function<HttpServletRequest, Object> loader = settingsLoaders.get(type);
        if (loader == null) {
            return null;
        }
        Object settings = loader.apply(request);
        if (settings == null) {
            return null;
        }
        // The cast relies on the threshold loader returning ThresholdSettings, and settings with
        // neither an apps nor a global part count as absent.
        if(type.equals("threshold")){
            ThresholdSettings threshold = (ThresholdSettings) settings;
            if(threshold.getAppsSetting() == null &&  threshold.getGlobalSetting() == null){
                return null;
            }
        }
        return buildJson(settings,type);

    }

    /**
     * JSONObject values use a four-space indent, and other values go through a fresh ObjectMapper
     * on each call. A String, such as XML text, comes out as one quoted and escaped JSON string,
     * so the empty string from getXmlSettings becomes two quote marks.
     */
    private String buildJson(Object settings, String type) {
        try {
            if (settings instanceof JSONObject) {
                return ((JSONObject) settings).toString(4);
            }
            ObjectWriter objectWriter = new ObjectMapper().writerWithDefaultPrettyPrinter();
            return objectWriter.writeValueAsString(settings);
        } catch (JsonProcessingException e) {
            s_logger.error("Failed in : " + type + " : " + ExceptionUtil.getBriefDetails(e));
        }
        return null;
    }

    /**
     * Loads on the first call, then returns the same object on every later call for the life of
     * the class.
     */
    private static DiscardSettings getDiscardSettings() {
        if (discardsettings == null) {
            discardsettings = DiscardRuleSettings.loadSettings();
        }
        return discardsettings;
    }

    private static LogErrorSettings getLogErrorRuleSettings()
    {
        if(logErrorSettings == null)
        {
             logErrorSettings = LogErrorRuleSettings.loadSettings();
        }
        return logErrorSettings;
    }

    private static AdminAccessSettingsData getAdminAccessSettingsData() {
        if (adminAccessSettingsData == null) {
            adminAccessSettingsData = AdminAccessFilter.getAdminAccessSettingsData();
        }
        return adminAccessSettingsData;
    }

    private static AutoDeleteSettingsData getAutoDeleteSettingsData() {
        if (autoDeleteSettingsData == null) {
            autoDeleteSettingsData = AutoDeleteIncidentsServlet.getAutoDeleteSettingsData();
        }
        return autoDeleteSettingsData;
    }

    /**
     * Hands back the static map's own key set, currently the eleven keys registered above.
     */
    public Set<String> getSettingsTypes() {
        return settingsLoaders.keySet();
    }

    /**
     * Returns the empty string when FileUtil.loadProperties gives null for the name, and null only
     * when reading the file throws. Otherwise the file of that name in the upload folder is read
     * whole and decoded as UTF-8.
     */
    public static Object getXmlSettings(String xmlFilePath) {
        try {
            if (FileUtil.loadProperties(xmlFilePath) == null) {
                return "";
            }
            File xmlFile = new File(FileUtil.getUploadDir(), xmlFilePath);
            return new String(Files.readAllBytes(xmlFile.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            s_logger.error("Error reading XML file: " + ExceptionUtil.getBriefDetails(e));
        }
        return null;
    }

}
