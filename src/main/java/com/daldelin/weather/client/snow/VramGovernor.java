package com.daldelin.weather.client.snow;

/**
 * Подбирает лимит живых колец сугроба по замерам VRAM. Если свободной памяти
 * несколько опросов подряд мало, лимит режется (на 2 кольца или сразу до
 * {@code floor} при критической нехватке). Когда память снова свободна дольше
 * окна устойчивости, лимит растёт на 2 кольца. Если рост быстро сменяется
 * новым урезанием, окно устойчивости удваивается (до {@link #MAX_REGROW_NS}),
 * а после долгого спокойного периода снова уменьшается вдвое.
 */
final class VramGovernor {

    // Лимит не задан.
    static final int UNLIMITED = Integer.MAX_VALUE;

    // Значение VRAM не удалось определить.
    static final int UNKNOWN = -1;

    // При выделенной VRAM не больше этого лимит прижимается к floor.
    static final int SMALL_MB = 512;

    // Свободная VRAM ниже этого значения сразу опускает лимит до floor,
    // а не на 2 кольца за опрос.
    static final int CRITICAL_MB = 32;

    // Границы запаса свободной VRAM (десятая часть выделенной, в этих пределах).
    static final int LOW_MB = 64;
    static final int LOW_MAX_MB = 128;
    // Сколько опросов подряд с нехваткой нужно для урезания.
    static final int LOW_POLLS = 2;

    /**
     * 30 s in nanoseconds. Doubling gives 30, 60, 120, 240, 480, 960 s, and the next step is
     * clamped to MAX_REGROW_NS (1200 s).
     */
    static final long BASE_REGROW_NS = 30_000_000_000L;
    static final long MAX_REGROW_NS = 1_200_000_000_000L;
    // Урезание раньше этого срока после роста удваивает окно устойчивости.
    static final long FLAP_NS = 120_000_000_000L;
    // Спокойный период, после которого окно устойчивости уменьшается вдвое.
    static final long CALM_NS = 600_000_000_000L;

    private final int floor;
    private int cap = UNLIMITED;
    private int lowStreak;
    private long shortNs;    // last time free VRAM minus the grow cost came close to the reserve
    private long changeNs;   // last cap change
    private long growNs;     // when the cap last grew
    private long calmNs;     // last grow or backoff relaxation
    private boolean grew;    // last cap change was an upward probe
    private long regrowNs = BASE_REGROW_NS; // current stability window
    private int cuts;

    VramGovernor(int floor) {
        this.floor = floor;
    }

    int cap() {
        return cap;
    }

    int cuts() {
        return cuts;
    }

    long regrowSec() {
        return regrowNs / 1_000_000_000L;
    }

    /**
     * Один шаг опроса; {@code true}, если лимит изменился.
     */
    // free is UNKNOWN when free-VRAM probing failed — then the cap is left as is.
    boolean poll(long now, int budgetMb, int free, int maxRings, int growMb) {
        int desired = cap;
        if (budgetMb != UNKNOWN && budgetMb <= SMALL_MB) {
            desired = floor;
        } else if (free != UNKNOWN) {
            // The reserve is a tenth of the budget, clamped to 64..128 MB. A budget of 800 gives
            // 80 and 4000 gives 128. An UNKNOWN budget of -1 gives 0, so 64 is used.
            int reserve = Math.max(LOW_MB,
                    Math.min(LOW_MAX_MB, budgetMb / 10));
            // This marks a near-shortage even when nothing is cut. With reserve 80 and growMb 40,
            // free 190 leaves 150, which is at most 160, so growth is held off for another
            // regrowNs.
            if (free - growMb <= reserve * LOW_POLLS) shortNs = now; // near grow
            if (free < reserve) {
                lowStreak++;
                if (lowStreak >= LOW_POLLS) {
                    desired = free < CRITICAL_MB
                            ? floor
                            : Math.max(floor, Math.min(cap, maxRings) - 2);
                }
            } else {
                lowStreak = 0;
                if (cap != UNLIMITED
                        && now - shortNs >= regrowNs
                        && now - changeNs >= regrowNs) {
                    // Within 2 rings of maxRings the cap returns to UNLIMITED instead of sitting
                    // just below it.
                    desired = cap + 2 >= maxRings ? UNLIMITED : cap + 2;
                }
            }
        }
        // This runs even on polls that change nothing. It relaxes only after an upward probe, and
        // resetting calmNs limits halving to once per CALM_NS.
        if (grew && regrowNs > BASE_REGROW_NS
                && now - calmNs >= CALM_NS) {
            regrowNs = Math.max(BASE_REGROW_NS, regrowNs / 2); // memory stays calm — relax the backoff
            calmNs = now;
        }
        if (desired == cap) return false;
        if (desired < cap) {
            cuts++;
            // A cut less than FLAP_NS (120 s) after a grow doubles the window. Later cuts leave it
            // alone.
            if (grew && now - growNs < FLAP_NS) {
                regrowNs = Math.min(regrowNs * 2, MAX_REGROW_NS); // the grow was a mistake
            }
            grew = false;
        } else {
            grew = true;
            growNs = now;
            calmNs = now;
        }
        cap = desired;
        changeNs = now;
        // After any change, another cut needs LOW_POLLS fresh low polls.
        lowStreak = 0;
        return true;
    }
}
