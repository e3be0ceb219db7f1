package selrevio.agentu.implementation.amanager;

import selrevio.agentu.PhysicalPlugRule;

/**
 * Simple pair of a rule and a rank.
 * 
 *
 */
public class IdentifiedPlugRule {
	/**
	 * The id of the rule
	 */
	public int id;
	
	/**
	 * The rank of the rule
	 */
	public int order;
	
	/**
	 * The rule associated with the id
	 */
	public PhysicalPlugRule rule;
	
	/**
	 * Constructor.
	 * @param ruleId the id associated
	 * @param order the rank of the rule.
	 * @param rule the rule itself.
	 */
	protected IdentifiedPlugRule(int ruleId, int order, PhysicalPlugRule rule) {
		this.id = ruleId;
		this.order = order;
		this.rule = rule;
	}
}
