package com.renvalor.framework.fm.genemail;

import com.renvalor.entity.Pair;
import com.renvalor.framework.entity.UserReportDetail;
import com.renvalor.framework.fm.entity.FMEmailSequence;

/**
 * Writes one follow-up mail for one report.
 */
public interface GenEmail {

	/**
	 * The subject (el0) and the HTML body (el1); null when the report calls for no mail.
	 */
	Pair<String, String> content(UserReportDetail userReport, FMEmailSequence emailSequence);
}
