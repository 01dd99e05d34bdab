package de.ixnovo.ScreenItems2;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Warteschlange der Aktionen. Eine Aktion, die während einer anderen eintrifft (z.B. aus einem
 * Ctrl heraus), wird erst nach deren Ende ausgeführt; sonst sofort.
 */
public class B2ActionQueue {

    private static final B2ActionQueue instance = new B2ActionQueue();

    private final Deque<Runnable> queue = new ArrayDeque<>();
    private boolean running;

    public static B2ActionQueue getInstance() {
        return instance;
    }

    /**
     * Führt die Aktion auf dem Fenster ihres Kontexts aus wie einen Klick des Benutzers.
     */
    public void addAndExecute(B2Action action) {
        add(() -> action.getContext().getWindow().execute(action, null));
    }

    /**
     * Reiht einen Schritt ein und arbeitet die Schlange ab, falls gerade nichts läuft.
     */
    void add(Runnable step) {
        queue.add(step);
        if (running)
            return;
        running = true;
        try {
            while (!queue.isEmpty())
                queue.poll().run();
        } finally {
            running = false;
            queue.clear();
        }
    }

    public boolean isRunning() {
        return running;
    }
}
