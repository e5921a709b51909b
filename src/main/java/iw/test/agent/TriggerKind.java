/*
 * Maps the lowercase trigger labels service, exception, pipeline and dynamic to constants.
 */
package iw.test.agent;

enum TriggerKind {
    SERVICE("service"),
    EXCEPTION("exception"),
    PIPELINE("pipeline"),
    DYNAMIC("dynamic");


    private String label;


    private TriggerKind(String triggerLabel) {
        this.label = triggerLabel;
    }

    /**
     * Matching is exact and case-sensitive. A null or unknown value throws, with message st20
     * formatted around the value.
     */
    public static TriggerKind fromValue(String value)
    {
        for (TriggerKind triggerKind : TriggerKind.values()) {
            if (triggerKind.label.equals(value)) {
                return triggerKind;
            }
        }
        throw new IllegalArgumentException(String.format(
                logging.getMessage("st20"), value));
    }
}
