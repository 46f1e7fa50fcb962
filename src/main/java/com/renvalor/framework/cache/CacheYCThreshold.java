package com.renvalor.framework.cache;

import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.YCThreshold;
import com.renvalor.util.CloudUtil;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The threshold rows of the request's org. They are read on each call: the settings pages change
 * them without telling a cache.
 */
public class CacheYCThreshold {

	/**
	 * Empty when the request has no org.
	 */
	public static List<YCThreshold> getThresholdSettings(HttpServletRequest request) {
		Org org = CloudUtil.getOrg(request);
		if (org == null) {
			return Collections.emptyList();
		}
		return YCThresholdDAO.select(org.getOrgId());
	}
}
