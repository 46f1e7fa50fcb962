package com.renvalor.ycrash.entity.discard;

import java.util.List;

/**
 * discard-settings.json: the rules whose matches are discarded.
 */
public class DiscardSettings {

	private List<DiscardRule> rules;

	public List<DiscardRule> getRules() {
		return rules;
	}
}
