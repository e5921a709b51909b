package iw.test.agent;

/**
 * Enumeration of the possible scopes for service stubs.
 */
enum StubScope {
  SESSION("session"),
  USER("user"),
  SERVER("server")
  ;

  private String label;
  
  /**
   * Creates a scope with its label.
   * 
   * @param label  the display label for the scope
   */
  private StubScope(String label) {
    this.label = label;
  }
  
  /**
   * Returns the UI label for the scope.
   * @return the UI label
   */
  public final String getLabel() {
    return label;
  }
  
  /**
   * Returns the appropriate enum value based on a label display string.
   * 
   * @param label   a label display string
   * 
   * @return the scope with this display name
   */
  public static StubScope fromLabel(String label){
    // The search is exact and case-sensitive, so "Session" matches nothing.
    for(StubScope scope : StubScope.values()){
      if(scope.label.equals(label)){
        return scope;
      }
    }
    // An unknown label throws instead of returning null.
    throw new IllegalArgumentException( String.format(logging.getMessage("st19"), label) );
  }
}
