package soda.com.sodasipo.Model;

/**
 * Acts as a singleton and stores in-memory logic of the application
 */
public class Model {
	
	/**
	 * Never assigned in this class, so getCurrentSipo returns null.
	 */
	private Sipo currentSipo;
	
	public Sipo getCurrentSipo(){
		return currentSipo;
	}

    private static Model sharedInstance;

    /**
     * synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized Model getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new Model();
        }
        return sharedInstance;
    }
}
