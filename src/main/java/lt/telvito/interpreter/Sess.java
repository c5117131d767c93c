package lt.telvito.interpreter;

/** One recording session. */
interface Sess {
    boolean isActive();

    /**
     * RecService runs begin and stop each on its own new thread.
     */
    void begin();          // called on a background thread
    void stop();           // called on a background thread

    String stateJson();
    String tokensJson(String sinceA, int sinceB);
    String notifText();

    void setSpeakers(String keys);

    default void setSide(String side) {}
}
