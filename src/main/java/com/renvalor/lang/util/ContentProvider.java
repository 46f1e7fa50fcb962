package com.renvalor.lang.util;

import com.renvalor.lang.entity.Language;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * The text of one page in the request's language: Chinese for a Chinese locale, else English.
 * A page's text is in i18n/<page>.csv on the class path (key, EN, CN), its key the English text.
 */
public class ContentProvider {

	private static final Map<String, Map<Language, Map<String, String>>> s_pages = new ConcurrentHashMap<>();

	private final Map<String, String> content;

	public ContentProvider(String page, HttpServletRequest request) {
		Language language = Locale.CHINESE.getLanguage().equals(request.getLocale().getLanguage()) ? Language.CN : Language.EN;
		Map<String, String> text = s_pages.computeIfAbsent(page, name -> I18NUtility.readCSV("i18n/" + name + ".csv")).get(language);
		this.content = text == null ? Map.of() : text;
	}

	/**
	 * The text of the key; the key itself when the page has none for it.
	 */
	public String getContent(String key) {
		return content.getOrDefault(key, key);
	}
}
