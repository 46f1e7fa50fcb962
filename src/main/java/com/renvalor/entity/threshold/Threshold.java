package com.renvalor.entity.threshold;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.ThresholdLoader;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each constant holds the fallback used when no settings are loaded or a configured value cannot
 * be read.
 */
public enum Threshold {
		APP_CPU_PERCENTAGE(80f),
		APP_MEMORY_PERCENTAGE(50f),
		SYSTEM_CPU_PERCENTAGE(80f),
		SYSTEM_MEMORY_PERCENTAGE(50f),
		OVERALL_RESPONSE_TIME(10000f),
		DISK_PERCENTAGE(80f),
		THREAD_CONSISTENT_CPU_PERCENTAGE(20f),
		GC_MAX_PAUSE_TIME(5f),
		GC_THROUGHPUT_PERCENTAGE(95f),
		SOCKET_THREADS_SIZE(10f),
		BLOCKED_THREADS_SIZE(5f),
		;
		
	
	private static final Logger s_logger = LogManager.getLogger(Threshold.class);
	private float defaultValue;
	
	Threshold(float defaultValue){
		this.defaultValue =defaultValue;
    }


    public float value (HttpServletRequest req){

    	ThresholdSettings settings = ThresholdLoader.settings(req);
    	if ( settings == null){
    		// No settings are loaded for this request, so the built-in default is returned.
    		return getThresholdValue(null);
    	}
        ThresholdValues globalSetting = settings.getGlobalSetting();
        return getThresholdValue( globalSetting);
    }
    
    public float value (String appName , HttpServletRequest req){
    	
    	
    	if ( appName == null ){
    		return value(req);
    	}
    	ThresholdSettings settings = ThresholdLoader.settings(req);
    	if ( settings == null){
    		return getThresholdValue(null);
    	}
        ThresholdValues appSettings = settings.getAppSettings(appName);
        if( appSettings != null ){
            return getThresholdValue(appSettings);
        } else {
            s_logger.info("App Settings for this " + appName + " is not configured in threshold settings");
        }
        // An app without its own entry falls back to the global setting, and value(req) loads the
        // settings a second time.
        return value (req);
    }
    
    /**
     * A non-empty per-app map wins over a non-empty global map, and otherwise null is returned.
     * Any failure, such as a missing global setting, is logged and also yields null.
     */
    public static Map<String, Float> getTranscationResponseDetails(String appName , HttpServletRequest req){
        try{
            ThresholdSettings settings = ThresholdLoader.settings(req);
            if ( settings == null){
                return null;
            }

            if(!StringUtil.isValid(appName)){
                // A blank app name skips the per-app lookup and goes straight to the global map.
                if((settings.getGlobalSetting().getTransactionResponseTime() != null) && (settings.getGlobalSetting().getTransactionResponseTime().size() > 0)){
                    return settings.getGlobalSetting().getTransactionResponseTime();
                }
                return null;
            }

            ThresholdValues appSettings = settings.getAppSettings(appName);
            if( (appSettings != null) && (appSettings.getTransactionResponseTime() != null) && (appSettings.getTransactionResponseTime().size() > 0 ) ){
                return appSettings.getTransactionResponseTime();
            }

            if((settings.getGlobalSetting().getTransactionResponseTime() != null) && (settings.getGlobalSetting().getTransactionResponseTime().size() > 0)){
                return settings.getGlobalSetting().getTransactionResponseTime();
            }
        }catch (Exception e){
            s_logger.error("Failed to get the transction response details for the app "+appName+":"+ ExceptionUtil.getBriefDetails(e));
        }

        return null;
    }
    
    private float getThresholdValue (ThresholdValues thresholdValues) {

    	if ( thresholdValues ==null){
    		return defaultValue;
    	}
    	
    	// Float.MIN_VALUE is the smallest positive float, not a negative number. It marks "not
    	// set", so a configured value equal to it is also replaced by the default.
    	float value = Float.MIN_VALUE;
    	try {
	    	switch (this) {
	    	// out of 100% is the app allowed to consume cpu
	    	case APP_CPU_PERCENTAGE:
	    		value = thresholdValues.getCpuPercentage();
	    		break;
	    		
	    		//out of 100% is the app allowed to consume memory
	    	case APP_MEMORY_PERCENTAGE:
	    		value =  thresholdValues.getMemoryPercentage();
	    		break;
	    	
	    	//out of 100% is the system allowed to consume cpu
			case SYSTEM_CPU_PERCENTAGE:
	    		value =  thresholdValues.getSystemCpuPercentage();
	    		break;
			
			//out of 100% is the system allowed to consume memory
			case SYSTEM_MEMORY_PERCENTAGE:
	    		value =  thresholdValues.getSystemMemoryPercentage();
	    		break;
	    		
	    	//How much time is the application allowed to spend in executing all the request
			case OVERALL_RESPONSE_TIME:
	    		value =  thresholdValues.getOverallResponseTime();
	    		break;
	    		
			//How much disk usage is allowed 
			case DISK_PERCENTAGE:			
	    		value =  thresholdValues.getDiskPercentage();
	    		break;
			
			//How much cpu consistently be consumed by a thread for it to be blocked
			case THREAD_CONSISTENT_CPU_PERCENTAGE:
	    		value =  thresholdValues.getThreadConsistentCpuPercentage();
	    		break;
			
			
			//How much time spent should be spent in GC
			case GC_MAX_PAUSE_TIME:
	    		value =  thresholdValues.getGcMaxPauseTime();
	    		break;
	    		
			//What % of time spent on GC should be considered as memory leak
			case GC_THROUGHPUT_PERCENTAGE:
	    		value =  thresholdValues.getGcThroughputPercentage();
	    		break;
	    		
			//How many threads could be in the socket reading thread state
			case SOCKET_THREADS_SIZE:
	    		value =  thresholdValues.getSocketReadThreadsSize();
	    		break;

			//How many threads could be in the blocked state
			case BLOCKED_THREADS_SIZE:
	    		value =  thresholdValues.getBlockedThreadsSize();
	    		break;
			// The sentinel stays in place here, so the default is returned.
			default:
				break;
			}
		
			
		
    	} catch (Exception e) {
    		// Any error while reading the value falls back to the default instead of propagating.
    		s_logger.error("Failed to get ThresholdValue for: " + this);
    		return defaultValue;
		}
    	return (value != Float.MIN_VALUE) ? value : defaultValue;
    	
    }
}
