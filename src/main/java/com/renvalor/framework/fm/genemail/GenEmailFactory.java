package com.renvalor.framework.fm.genemail;

import com.renvalor.entity.Pair;
import com.renvalor.entity.UserType;
import com.renvalor.framework.entity.UserReportDetail;
import com.renvalor.framework.fm.FMEmailGenerator;
import com.renvalor.framework.fm.entity.FMEmailSequence;
import com.renvalor.util.App;
import com.renvalor.util.StringUtil;

import java.util.Collections;

/**
 * Free users of the GC log analyser get FMEmailGenerator's mail, which asks them to upgrade. The
 * others get a mail that lists the report's problems and asks free users to upgrade, paid users
 * to let the architects help. Reminders say so in their subject.
 */
public class GenEmailFactory {

	public static GenEmail generateEmailContent(UserType userType, App app) {
		return (userReport, emailSequence) -> {
			Pair<String, String> content = (App.GC_EASY == app && UserType.BASIC == userType)
					? FMEmailGenerator.generateContent(Collections.singletonList(userReport))
					: listProblems(userReport, userType, app);
			// FMEmailGenerator gives no subject when no problem calls for a mail.
			if (content.el0 == null) {
				return null;
			}
			String subject = (FMEmailSequence.SECOND == emailSequence ? "Reminder: " : "") + content.el0;
			return new Pair<>(subject, content.el1.replace("\n", "<br/>"));
		};
	}

	private static Pair<String, String> listProblems(UserReportDetail userReport, UserType userType, App app) {
		String kind = App.FAST_THREAD == app ? "thread dump" : "GC log";
		String name = StringUtil.isValid(userReport.getName()) ? userReport.getName() : userReport.getEmail();
		String action = UserType.BASIC == userType
				? "For detailed recommendations on how to fix them, please upgrade your account: [https://vendor.example/" + app.pricingPage() + "]"
				: "Reply to this mail if you'd like our architects to help you fix them.";
		String body = "Hello " + name + ",\n\n"
				+ "Based on the " + kind + " you uploaded (" + userReport.getFileName() + "), our analysis detected:\n\n"
				+ userReport.getProblems() + "\n\n" + action + "\n\nBest regards,\nAlex Morgan\n";
		return new Pair<>("Your " + kind + " " + userReport.getFileName() + " shows problems", body);
	}
}
