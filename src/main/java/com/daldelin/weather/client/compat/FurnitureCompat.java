package com.daldelin.weather.client.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.function.Consumer;

import net.minecraft.class_243;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Мост к DaldelinFurniture через рефлексию: мод может отсутствовать, поэтому классы и методы
 * ищутся по имени один раз, а при их отсутствии или сбое все методы идут холостым путём.
 */
public final class FurnitureCompat {
    private FurnitureCompat() {
    }

    /** Принимает {@code (typeId, position)} одного куска мебели для {@link #forEachPiece}. */
    public interface PieceVisitor {
        void visit(String typeId, long position);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("DaldelinWeather");

    private static final String API = "com.daldelin.furniture.api.client.FurnitureClientApi";
    private static final String WORLD = "com.daldelin.furniture.client.FurnitureWorld";
    private static final String PIECE = "com.daldelin.furniture.client.ClientPiece";
    /**
     * Set on the first resolve() call and never reset, so the lookup runs at most once. After
     * that, availability is read from forEach alone.
     */
    private static boolean resolved;
    private static Field worldField;
    private static MethodHandle nearestHit;       // FurnitureClientApi.nearestFurnitureHit(...) -> FurnitureRayHit или null
    private static MethodHandle hitDistance;      // FurnitureRayHit.distance(): double
    private static MethodHandle generation;
    private static MethodHandle chunkHas;
    private static MethodHandle forEach;
    private static Field typeIdField;
    private static Field posField;

    private static final String FROST = "com.daldelin.furniture.api.DaldelinFrost";
    private static boolean frostResolved;
    private static MethodHandle frostSet;
    /** Последнее переданное значение инея, {@code null} — ещё ничего не передавали. */
    private static Boolean frostPushed;

    private static boolean targetResolved;
    private static MethodHandle targetHas;

    // укрытия DaldelinFurniture, под которые не идут осадки
    private static final String COVER = "com.daldelin.furniture.api.client.FurnitureCover";
    // радиус вокруг камеры, в котором ищем укрытия
    private static final double COVER_RANGE = 64.0;
    private static boolean coverResolved;
    private static MethodHandle coverTop;     // topAt(x, z, minY, maxY) -> высота крыши
    private static MethodHandle coverAny;     // anyIn(minX, minZ, maxX, maxZ) -> есть ли навесы в зоне
    private static MethodHandle coverVersion; // version() -> версия набора укрытий
    private static MethodHandle coverBoxes;   // boxesIn(minX, minZ, maxX, maxZ) -> double[]
    private static MethodHandle coverSight;   // blocksSight(ax,ay,az,bx,by,bz) -> перекрывает ли укрытие отрезок
    /** Кэш {@link #tickCover}: есть ли укрытия рядом с камерой и где была камера. */
    private static boolean coverNear;
    /**
     * This is the camera position from the last tickCover call. coverTop measures its range from
     * here.
     */
    private static double coverCamX, coverCamZ;

    /** Разово ищет API DaldelinFurniture; результат запоминается и не перепроверяется каждый кадр. */
    private static boolean resolve() {
        // disable() clears forEach, so after any runtime failure resolve() returns false for good
        // and every method gated by it goes idle.
        if (resolved) {
            return forEach != null;
        }
        // Marked before the lookup, so a failing lookup is not retried on every call.
        resolved = true;
        try {
            var api = Class.forName(API);
            var world = Class.forName(WORLD);
            var piece = Class.forName(PIECE);
            // getDeclaredField plus setAccessible is used because publicLookup below only sees
            // public members.
            worldField = api.getDeclaredField("world");
            worldField.setAccessible(true);
            var lookup = MethodHandles.publicLookup();
            generation = lookup.findStatic(world, "cullGeneration", MethodType.methodType(int.class));
            chunkHas = lookup.findVirtual(world, "chunkHasPieces",
                    MethodType.methodType(boolean.class, int.class, int.class));
            forEach = lookup.findVirtual(world, "forEachInChunk",
                    MethodType.methodType(void.class, int.class, int.class, Consumer.class));
            typeIdField = piece.getField("typeId");
            posField = piece.getField("pos");
            // Рейкаст по мебели необязателен: без него остальной мост продолжает работать.
            try {
                Class<?> hit = Class.forName(API + "$FurnitureRayHit");
                nearestHit = lookup.findStatic(api, "nearestFurnitureHit", MethodType.methodType(
                        hit, class_243.class, class_243.class,
                        double.class, long.class, int.class));
                hitDistance = lookup.findVirtual(hit, "distance", MethodType.methodType(double.class));
            } catch (Throwable noRay) {
                // If distance() is missing, nearestHit is cleared too, so the two handles are only
                // ever used as a pair.
                nearestHit = null;
            }
            LOGGER.info("[Weather] Мост к DaldelinFurniture поднят — снег тает у горящей мебели");
            return true;
        } catch (ClassNotFoundException absent) {
            // мода мебели нет — молча
            forEach = null;
            return false;
        } catch (Throwable t) {
            // мод есть, но API не совпал — сообщаем
            forEach = null;
            LOGGER.warn("[Weather] Мост к DaldelinFurniture не поднялся ({}), снег у мебели не тает", t.toString());
            return false;
        }
    }

    /**
     * Передаёт флаг инея мебели в DaldelinFurniture. Вызов идёт только при смене значения.
     */
    public static void setFrost(boolean on) {
        // Null means nothing was pushed yet, so the first call always goes through. After that,
        // only a change of value reaches the furniture mod.
        if (frostPushed != null && frostPushed == on) {
            return;
        }
        if (!frostResolved) {
            frostResolved = true;
            try {
                frostSet = MethodHandles.publicLookup().findStatic(
                        Class.forName(FROST), "setActive", MethodType.methodType(void.class, boolean.class));
            } catch (ClassNotFoundException absent) {
                // мебели нет — молча
                frostSet = null;
            } catch (Throwable t) {
                frostSet = null;
                LOGGER.warn("[Weather] Иней мебели недоступен ({})", t.toString());
            }
        }
        if (frostSet == null) {
            return;
        }
        try {
            frostSet.invoke(on);
            // Stored only after a successful call. A failed push leaves this unchanged and
            // frostSet null, so nothing is retried.
            frostPushed = on;
        } catch (Throwable t) {
            frostSet = null;
            LOGGER.warn("[Weather] Иней мебели выключен после сбоя: {}", t.toString());
        }
    }

    /**
     * Результат {@code FurnitureTarget.has()}. Без DaldelinFurniture или после сбоя — {@code false}.
     */
    public static boolean hasTarget() {
        // Any lookup failure here stays silent, including a missing class. Only a failing call is
        // logged.
        if (!targetResolved) {
            targetResolved = true;
            try {
                targetHas = MethodHandles.publicLookup().findStatic(
                        Class.forName("com.daldelin.furniture.client.FurnitureTarget"),
                        "has", MethodType.methodType(boolean.class));
            } catch (Throwable absent) {
                targetHas = null;
            }
        }
        if (targetHas == null) {
            return false;
        }
        try {
            // invokeExact needs the call site to match ()boolean exactly, and the (boolean) cast
            // supplies that return type.
            return (boolean) targetHas.invokeExact();
        } catch (Throwable t) {
            targetHas = null;
            LOGGER.warn("[Weather] Цель мебели для снега выключена после сбоя: {}", t.toString());
            return false;
        }
    }

    /** Доступен ли мост к мебели. */
    public static boolean available() {
        return resolve();
    }

    /** {@code FurnitureWorld.cullGeneration()}; без мебели или после сбоя — {@code 0}. */
    public static int generation() {
        if (!resolve()) {
            return 0;
        }
        try {
            return (int) generation.invokeExact();
        } catch (Throwable t) {
            disable(t);
            return 0;
        }
    }

    /**
     * Обходит куски мебели в чанке и отдаёт {@code visitor} их {@code (typeId, pos)}.
     */
    public static void forEachPiece(int chunkX, int chunkZ, PieceVisitor visitor) {
        if (!resolve()) {
            return;
        }
        try {
            // Read on every call, because the static world may be null while the furniture mod has
            // no world.
            Object world = worldField.get(null);
            // invoke rather than invokeExact, since world is typed Object here. Empty chunks are
            // skipped before any callback is built.
            if (world == null || !(boolean) chunkHas.invoke(world, chunkX, chunkZ)) {
                return;
            }
            // Consumer cannot throw checked exceptions, so field access errors are wrapped. These
            // errors, and any exception from visitor, leave forEach.invoke and disable the whole
            // bridge.
            Consumer<Object> each = piece -> {
                try {
                    visitor.visit((String) typeIdField.get(piece), posField.getLong(piece));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            };
            forEach.invoke(world, chunkX, chunkZ, each);
        } catch (Throwable t) {
            disable(t);
        }
    }

    /** Дистанция до ближайшего куска мебели по лучу; {@link Double#POSITIVE_INFINITY}, если попадания
     *  нет, мебели нет или рейкаст недоступен. */
    public static double nearestHitDistance(class_243 origin, class_243 dir, double max) {
        // nearestHit is null when the raycast lookup failed or an earlier call threw. The other
        // bridge methods keep working.
        if (!resolve() || nearestHit == null) {
            return Double.POSITIVE_INFINITY;
        }
        try {
            Object hit = nearestHit.invoke(origin, dir, max, Long.MIN_VALUE, Integer.MIN_VALUE);
            // A null result means no piece lies on the ray within max.
            return hit == null ? Double.POSITIVE_INFINITY : (double) hitDistance.invoke(hit);
        } catch (Throwable t) {
            // после сбоя рейкаст по мебели больше не зовём
            nearestHit = null;
            return Double.POSITIVE_INFINITY;
        }
    }

    /** Выключает мост к мебели после сбоя. */
    private static void disable(Throwable t) {
        // Only forEach is cleared. Since resolve() reports through it, generation, forEachPiece
        // and nearestHitDistance all stop.
        forEach = null;
        LOGGER.warn("[Weather] Мост к DaldelinFurniture выключен после сбоя: {}", t.toString());
    }

    // ------------------------------- укрытия -------------------------------

    /** Разово ищет {@code FurnitureCover} — его может не быть. */
    private static boolean resolveCover() {
        // Looked up at most once. coverTop serves as the availability flag and disableCover clears
        // it, so any failure is permanent.
        if (!coverResolved) {
            coverResolved = true;
            try {
                var cover = Class.forName(COVER);
                var lookup = MethodHandles.publicLookup();
                coverTop = lookup.findStatic(cover, "topAt", MethodType.methodType(
                        double.class, double.class, double.class, double.class, double.class));
                coverAny = lookup.findStatic(cover, "anyIn", MethodType.methodType(
                        boolean.class, double.class, double.class, double.class, double.class));
                coverVersion = lookup.findStatic(cover, "version", MethodType.methodType(long.class));
                // boxesIn может отсутствовать в старых сборках — тогда без него
                try {
                    coverBoxes = lookup.findStatic(cover, "boxesIn", MethodType.methodType(
                            double[].class, double.class, double.class, double.class, double.class));
                } catch (NoSuchMethodException older) {
                    coverBoxes = null;
                }
                coverSight = lookup.findStatic(cover, "blocksSight", MethodType.methodType(
                        boolean.class, double.class, double.class, double.class,
                        double.class, double.class, double.class));
                LOGGER.info("[Weather] Укрытия DaldelinFurniture подняты — осадки не идут под полотно палаток");
            } catch (ClassNotFoundException absent) {
                coverTop = null; coverAny = null; coverVersion = null; coverBoxes = null; coverSight = null;
            } catch (Throwable t) {
                coverTop = null; coverAny = null; coverVersion = null; coverBoxes = null; coverSight = null;
                LOGGER.warn("[Weather] Укрытия DaldelinFurniture не поднялись ({}), осадки идут сквозь палатки", t.toString());
            }
        }
        return coverTop != null;
    }

    /**
     * Запоминает позицию камеры и кэширует, есть ли укрытия в пределах {@link #COVER_RANGE} от неё.
     */
    public static void tickCover(double camX, double camZ) {
        // The position is stored even when the bridge is off, so coverTop always measures from the
        // latest tick.
        coverCamX = camX;
        coverCamZ = camZ;
        // This uses anyCoverRaw because anyCover is gated by coverNear, which this line computes.
        // The area is a square of side 2×COVER_RANGE: a camera at (100, 200) checks (36, 136) to
        // (164, 264).
        coverNear = resolveCover()
                && anyCoverRaw(camX - COVER_RANGE, camZ - COVER_RANGE, camX + COVER_RANGE, camZ + COVER_RANGE);
    }

    /**
     * Версия укрытий; {@code 0}, если укрытий рядом нет или мост недоступен.
     */
    public static long coverVersion() {
        // The handle is copied to a local so the null check and the call use the same value even
        // if disableCover clears the field.
        var h = coverVersion;
        if (!coverNear || h == null) {
            return 0L;
        }
        try {
            return (long) h.invokeExact();
        } catch (Throwable t) {
            disableCover(t);
            return 0L;
        }
    }

    /** Коробки укрытий в зоне; пустой массив, если укрытий рядом нет или метод недоступен. */
    public static double[] coverBoxes(double minX, double minZ, double maxX, double maxZ) {
        var h = coverBoxes;
        if (!coverNear || h == null) {
            return NO_BOXES;
        }
        try {
            // The cast to double[] and the four double arguments must match boxesIn exactly for
            // invokeExact.
            return (double[]) h.invokeExact(minX, minZ, maxX, maxZ);
        } catch (Throwable t) {
            disableCover(t);
            return NO_BOXES;
        }
    }

    /**
     * Перекрывает ли укрытие отрезок от {@code a} к {@code b}. Без проверки {@link #coverNear}.
     * Отрезок длиннее {@link #SIGHT_MAX} укорачивается до этой длины.
     */
    public static boolean coverBlocksSegment(double ax, double ay, double az,
                                             double bx, double by, double bz) {
        // Not gated by coverNear, so segments far from the camera are checked too.
        if (!resolveCover() || coverSight == null) {
            return false;
        }
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The end point moves towards a along the same direction. With a at the origin and b at
        // (190, 0, 0), len is 190, k is 0.5 and b becomes (95, 0, 0). A zero-length segment skips
        // this, so there is no division by zero.
        if (len > SIGHT_MAX) {
            double k = SIGHT_MAX / len;
            bx = ax + dx * k;
            by = ay + dy * k;
            bz = az + dz * k;
        }
        try {
            return (boolean) coverSight.invokeExact(ax, ay, az, bx, by, bz);
        } catch (Throwable t) {
            disableCover(t);
            return false;
        }
    }

    /** Предельная длина отрезка для {@link #coverBlocksSegment}. */
    private static final double SIGHT_MAX = 95.0;
    /**
     * This shared array is returned instead of null. Having no elements, it cannot be altered by
     * callers.
     */
    private static final double[] NO_BOXES = new double[0];

    /** Есть ли укрытия рядом с камерой (кэш {@link #tickCover}). */
    public static boolean coverNear() {
        return coverNear;
    }

    /**
     * Высота крыши укрытия над столбом; {@link Double#NaN}, если укрытий рядом нет, столб дальше
     * {@link #COVER_RANGE} от камеры или мост недоступен.
     */
    public static double coverTop(double x, double z, double minY, double maxY) {
        // Callers must test the result with Double.isNaN, since ordinary comparisons against NaN
        // are always false.
        if (!coverNear) {
            return Double.NaN;
        }
        double dx = x - coverCamX;
        double dz = z - coverCamZ;
        // This is a circle of radius COVER_RANGE, compared squared to avoid sqrt, and it is
        // narrower than the square tickCover scans. dx = dz = 50 gives 5000 > 4096, so the result
        // is NaN.
        if (dx * dx + dz * dz > COVER_RANGE * COVER_RANGE) {
            return Double.NaN;
        }
        var h = coverTop;
        if (h == null) {
            return Double.NaN;
        }
        try {
            return (double) h.invokeExact(x, z, minY, maxY);
        } catch (Throwable t) {
            disableCover(t);
            return Double.NaN;
        }
    }

    /**
     * Есть ли укрытия в зоне; {@code false}, если рядом с камерой их нет.
     */
    public static boolean anyCover(double minX, double minZ, double maxX, double maxZ) {
        return coverNear && anyCoverRaw(minX, minZ, maxX, maxZ);
    }

    private static boolean anyCoverRaw(double minX, double minZ, double maxX, double maxZ) {
        var h = coverAny;
        if (h == null) {
            return false;
        }
        try {
            return (boolean) h.invokeExact(minX, minZ, maxX, maxZ);
        } catch (Throwable t) {
            disableCover(t);
            return false;
        }
    }

    /** Выключает мост к укрытиям после сбоя. */
    private static void disableCover(Throwable t) {
        coverTop = null;
        coverAny = null;
        coverVersion = null;
        coverBoxes = null;
        coverSight = null;
        // Clearing coverNear makes the gated methods return their defaults at once. The next
        // tickCover keeps it false because resolveCover then fails.
        coverNear = false;
        LOGGER.warn("[Weather] Укрытия DaldelinFurniture выключены после сбоя: {}", t.toString());
    }
}
