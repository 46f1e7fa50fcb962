package com.renvalor.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The products a licence may cover (its feature lists them by name, or says ALL), with the pages
 * and services of each, by the last part of their URL.
 */
public enum Product {
	YC("/yc-app-settings", "/settings"),
	GC_WEB("/myGCReportURLGenerator", "/gc-dashboard.jsp"),
	FT_WEB(),
	HH_WEB();

	public static final String ALL = "ALL";

	/** The program's API services, which answer in JSON or XML instead of pages. */
	private static final List<String> API_URIS = Arrays.asList("/rt-update-yc-teams-member",
			"/rt-update-yc-teams-member-yc-cloud", "/rt-delete-user");

	private final List<String> uris;

	Product(String... uris) {
		this.uris = Arrays.asList(uris);
	}

	public List<String> getURIs() {
		return uris;
	}

	/**
	 * The products named in the comma-separated list; unknown names are left out.
	 */
	public static List<Product> getProducts(String rawProducts) {
		List<Product> products = new ArrayList<>();
		if (!StringUtil.isValid(rawProducts)) {
			return products;
		}
		for (String name : rawProducts.split(",")) {
			for (Product product : values()) {
				if (product.name().equalsIgnoreCase(name.trim())) {
					products.add(product);
				}
			}
		}
		return products;
	}

	public static List<Product> findMissingProducts(List<Product> configuredProducts) {
		List<Product> missing = new ArrayList<>(Arrays.asList(values()));
		missing.removeAll(configuredProducts);
		return missing;
	}

	public static boolean isAPIRequest(String requestURLLastPart) {
		return API_URIS.contains(requestURLLastPart);
	}
}
