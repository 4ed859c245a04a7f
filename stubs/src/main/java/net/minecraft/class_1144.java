// Stand-in for Minecraft 1.21.1 SoundManager (intermediary class_1144): records what it is given; no audio.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1144 {
    private final List<class_1113> active = new ArrayList<>();
    private final List<class_1113> played = new ArrayList<>();

    /** play */
    public void method_4873(class_1113 sound) {
        played.add(sound);
        if (!active.contains(sound)) active.add(sound);
    }

    /** stop */
    public void method_4870(class_1113 sound) { active.remove(sound); }

    /** isPlaying */
    public boolean method_4877(class_1113 sound) { return active.contains(sound); }

    /**
     * tick: tickable sounds tick and leave once done. The placeholder sounds are silent and
     * have no length, so any other sound that does not repeat ends here.
     */
    public void method_18670(boolean paused) {
        if (paused) return;
        for (class_1113 s : new ArrayList<>(active)) {
            if (s instanceof class_1117 t) {
                t.method_16896();
                if (t.method_4793()) active.remove(s);
            } else if (!(s instanceof class_1102 a && a.field_5446)) {
                active.remove(s);
            }
        }
    }

    // host side: every sound given to play, in order
    public List<class_1113> played() { return played; }
}
