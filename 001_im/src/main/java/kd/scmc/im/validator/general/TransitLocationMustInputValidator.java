package kd.scmc.im.validator.general;

/**
 * 在途货位必录检查: the location check on the other side's (transit) warehouse and location of an
 * in+out bill, such as a purchase-in's outbound or a sales-out's inbound pair.
 */
public class TransitLocationMustInputValidator extends LocationMustInputValidator {

    /**
     * Field names of the other side's warehouse and location, handed to the location check.
     */
    public TransitLocationMustInputValidator(String warehouse, String location) {
        super(warehouse, location);
    }
}
