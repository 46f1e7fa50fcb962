package com.renvalor.framework.cache;

import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.YCThreshold;
import com.renvalor.util.CloudUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The ycc_threshold rows of the session's org, read once per request: a report asks for many
 * thresholds.
 */
public class CacheYCThreshold {

	private static final String ROWS_ATTRIBUTE = CacheYCThreshold.class.getName();

	/**
	 * No rows without an org.
	 */
	@SuppressWarnings("unchecked")
	public static List<YCThreshold> getThresholdSettings(HttpServletRequest request) {
		List<YCThreshold> rows = request == null ? null : (List<YCThreshold>) request.getAttribute(ROWS_ATTRIBUTE);
		if (rows == null) {
			Org org = CloudUtil.getOrg(request);
			rows = org == null ? new ArrayList<>() : YCThresholdDAO.select(org.getOrgId());
			if (request != null) {
				request.setAttribute(ROWS_ATTRIBUTE, rows);
			}
		}
		return rows;
	}
}
