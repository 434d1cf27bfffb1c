/*
 * Lazily creates a single Engine on the first getInstance call and returns that same object
 * afterward; the private constructor keeps other classes from making more.
 */
package unnamed;

/** 引擎单例(MainCanvas.engine) */
public final class Engine {
    private static Engine instance;

    private Engine() {
    }

    public static final Engine getInstance() {
        if (instance == null) {
            instance = new Engine();
        }
        return instance;
    }
}
