/*
 * Loads an animation JSON file in the Blockbench layout and keeps only the idle and walk
 * animations, as keyframe tracks that can be sampled at any time. parse accepts "animations" as
 * either an array or a name-keyed object, and readAnimation maps each name to "idle" or "walk" and
 * drops the rest. Each animator's keyframes are grouped into rotation, position and scale channels
 * and sorted by time. AnimationSet samples either one bone, found through the aliases putAnimator
 * registered, or the strongest value across all bones. Sampling wraps time by the animation
 * length, interpolates linearly between keyframes and converts position from sixteenths to blocks.
 */
package hu.eldalio.shard.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joml.Vector3f;

public final class BlockbenchEntityAnimationParser {
    private BlockbenchEntityAnimationParser() {
    }

    /**
     * Reads the whole file as UTF-8. A root that is not a JSON object makes getAsJsonObject throw,
     * while a missing "animations" key gives an empty set; the map keeps insertion order.
     */
    public static AnimationSet parse(Path file) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        Map<String, Animation> animations = new LinkedHashMap<>();
        if (!root.has("animations")) {
            return new AnimationSet(animations);
        }

        JsonElement animationsElement = root.get("animations");
        if (animationsElement.isJsonArray()) {
            for (JsonElement animationElement : animationsElement.getAsJsonArray()) {
                if (animationElement.isJsonObject()) {
                    readAnimation(animationElement.getAsJsonObject(), animations);
                }
            }
        } else if (animationsElement.isJsonObject()) {
            JsonObject object = animationsElement.getAsJsonObject();
            for (String key : object.keySet()) {
                if (object.get(key).isJsonObject()) {
                    JsonObject animation = object.getAsJsonObject(key);
                    // Object entries may omit the name, so the entry key stands in; e.g. key
                    // "animation.walk" with no name field is read as "walk".
                    if (!animation.has("name")) {
                        animation.addProperty("name", key);
                    }
                    readAnimation(animation, animations);
                }
            }
        }
        return new AnimationSet(animations);
    }

    private static void readAnimation(JsonObject animationObject, Map<String, Animation> animations) {
        // Names not ending in idle or walk normalize to "" and the animation is skipped.
        String name = normalizeAnimationName(stringValue(animationObject, "name", ""));
        if (name.isBlank()) {
            return;
        }

        // The 0.05-second floor keeps the modulo in sample away from zero or negative lengths; a
        // missing length counts as 1 second.
        double length = Math.max(0.05D, numericValue(animationObject, "length", 1.0D));
        Map<String, Animator> animators = new LinkedHashMap<>();

        if (animationObject.has("animators") && animationObject.get("animators").isJsonObject()) {
            JsonObject animatorObject = animationObject.getAsJsonObject("animators");
            for (String key : animatorObject.keySet()) {
                if (animatorObject.get(key).isJsonObject()) {
                    JsonObject animatorJson = animatorObject.getAsJsonObject(key);
                    Animator animator = readAnimator(animatorJson);
                    // Animators with no rotation, position or scale keyframe are left out, so they
                    // never count or sample.
                    if (!animator.isEmpty()) {
                        // Registered under both its JSON key and its "name" field, each in several
                        // spellings, so sample(name, boneId, seconds) can find it by either.
                        putAnimator(animators, key, animator);
                        putAnimator(animators, stringValue(animatorJson, "name", ""), animator);
                    }
                }
            }
        }

        // A later animation that normalizes to the same name replaces the earlier one; e.g. "idle"
        // followed by "model.idle" keeps "model.idle".
        animations.put(name, new Animation(name, length, animators));
    }

    private static void putAnimator(Map<String, Animator> animators, String key, Animator animator) {
        if (key == null || key.isBlank()) {
            return;
        }
        // putIfAbsent keeps the first animator that claimed an alias; e.g. key "Left-Arm" adds
        // "Left-Arm", "left-arm" and "left_arm" unless already taken.
        animators.putIfAbsent(key, animator);
        animators.putIfAbsent(key.toLowerCase(Locale.ROOT), animator);
        String normalized = key.toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        animators.putIfAbsent(normalized, animator);
    }

    private static String normalizeAnimationName(String raw) {
        // Hyphens become underscores before the suffix test, so "Base-Idle" becomes "base_idle"
        // and matches, while "idle-loop" becomes "idle_loop" and is dropped.
        String name = raw == null ? "" : raw.toLowerCase(Locale.ROOT).replace('-', '_').trim();
        if (name.equals("idle") || name.endsWith(".idle") || name.endsWith("_idle")) {
            return "idle";
        }
        if (name.equals("walk") || name.endsWith(".walk") || name.endsWith("_walk")) {
            return "walk";
        }
        return "";
    }

    private static Animator readAnimator(JsonObject animatorObject) {
        Map<String, List<Keyframe>> framesByChannel = new HashMap<>();

        if (animatorObject.has("keyframes") && animatorObject.get("keyframes").isJsonArray()) {
            for (JsonElement keyframeElement : animatorObject.getAsJsonArray("keyframes")) {
                if (!keyframeElement.isJsonObject()) {
                    continue;
                }
                JsonObject keyframeObject = keyframeElement.getAsJsonObject();
                // The channel match ignores case, and keyframes on any other channel are skipped.
                String channel = stringValue(keyframeObject, "channel", "").toLowerCase(Locale.ROOT);
                if (!channel.equals("rotation") && !channel.equals("position") && !channel.equals("scale")) {
                    continue;
                }

                Vector3f value = readKeyframeVector(keyframeObject);
                // A missing time counts as 0.
                double time = numericValue(keyframeObject, "time", 0.0D);
                framesByChannel.computeIfAbsent(channel, ignored -> new ArrayList<>())
                        .add(new Keyframe(time, value));
            }
            for (List<Keyframe> keyframes : framesByChannel.values()) {
                // List.sort is stable, so keyframes with equal times keep their file order.
                // Animator.sample needs ascending order to find the pair of keyframes around a
                // time.
                keyframes.sort(Comparator.comparingDouble(Keyframe::time));
            }
        }

        return new Animator(framesByChannel);
    }

    private static Vector3f readKeyframeVector(JsonObject keyframeObject) {
        // Values come from the first data_points entry when that is an array of objects, from
        // data_points itself when it is an object, and otherwise from x, y and z on the keyframe.
        JsonObject data = null;
        if (keyframeObject.has("data_points")) {
            JsonElement pointsElement = keyframeObject.get("data_points");
            if (pointsElement.isJsonArray()) {
                JsonArray points = pointsElement.getAsJsonArray();
                if (!points.isEmpty() && points.get(0).isJsonObject()) {
                    data = points.get(0).getAsJsonObject();
                }
            } else if (pointsElement.isJsonObject()) {
                data = pointsElement.getAsJsonObject();
            }
        }
        if (data == null) {
            data = keyframeObject;
        }
        // A missing coordinate reads as 0, and so does one given as a non-numeric string such as a
        // formula.
        return new Vector3f(
                (float) numericValue(data, "x", 0.0D),
                (float) numericValue(data, "y", 0.0D),
                (float) numericValue(data, "z", 0.0D)
        );
    }

    private static double numericValue(JsonObject object, String key, double fallback) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        JsonElement value = object.get(key);
        // Numeric strings like "12.5" parse too; arrays, objects, booleans and unparsable strings
        // give the fallback.
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            return value.getAsDouble();
        }
        if (!value.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return Double.parseDouble(value.getAsString());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String stringValue(JsonObject object, String key, String fallback) {
        // Only absence and JSON null take the fallback; any other value goes through Gson's
        // getAsString.
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : fallback;
    }

    public record AnimationSet(Map<String, Animation> animations) {
        public boolean has(String name) {
            // Stored names are already lower-case "idle" or "walk", so the lookup ignores case.
            return this.animations.containsKey(name.toLowerCase(Locale.ROOT));
        }

        public int keyframeCount(String name) {
            Animation animation = this.animations.get(name.toLowerCase(Locale.ROOT));
            if (animation == null) {
                return 0;
            }
            // The same animator is registered under several alias keys; count each once.
            Set<Animator> counted = Collections.newSetFromMap(new IdentityHashMap<>());
            int count = 0;
            for (Animator animator : animation.animatorsById().values()) {
                if (counted.add(animator)) {
                    count += animator.keyframeCount();
                }
            }
            return count;
        }

        public Sample sample(String name, double seconds) {
            Animation animation = this.animations.get(name.toLowerCase(Locale.ROOT));
            if (animation == null || animation.animatorsById().isEmpty()) {
                return Sample.EMPTY;
            }

            // Wraps time into one loop; e.g. a length of 2.0 and 5.3 seconds give 1.3. A negative
            // seconds value stays negative and samples the first keyframe.
            double time = seconds % animation.length();
            // Each channel picks its own strongest animator, so rotation and position can come
            // from different bones.
            Vector3f rotation = strongest(animation, "rotation", time);
            // Position keyframes are in sixteenths of a block, so 8 becomes 0.5.
            Vector3f position = strongest(animation, "position", time).div(16.0F);
            Vector3f scale = strongest(animation, "scale", time);
            // With no scale keyframes the sample is a zero vector, which is replaced with unit
            // scale; a keyframed scale of exactly zero is replaced the same way.
            if (scale.lengthSquared() <= 0.0001F) {
                scale.set(1.0F, 1.0F, 1.0F);
            }
            return new Sample(rotation, position, scale);
        }

        private Vector3f strongest(Animation animation, String channel, double time) {
            // Starts at zero and is replaced only by a strictly larger squared length, so ties
            // keep the first animator in map order and an all-zero channel returns zero. Alias
            // duplicates give equal values, so they never change the winner.
            Vector3f strongest = new Vector3f();
            float strongestLength = 0.0F;
            for (Animator animator : animation.animatorsById().values()) {
                Vector3f sampled = animator.sample(channel, time);
                float length = sampled.lengthSquared();
                if (length > strongestLength) {
                    strongestLength = length;
                    strongest.set(sampled);
                }
            }
            return strongest;
        }

        public Sample sample(String name, String boneId, double seconds) {
            Animation animation = this.animations.get(name.toLowerCase(Locale.ROOT));
            if (animation == null || animation.animatorsById().isEmpty()) {
                return Sample.EMPTY;
            }

            // Tries the exact key, then lower case, then lower case with hyphens and spaces as
            // underscores, the same forms putAnimator stored.
            Animator animator = animation.animatorsById().get(boneId);
            if (animator == null) {
                animator = animation.animatorsById().get(boneId.toLowerCase(Locale.ROOT));
            }
            if (animator == null) {
                animator = animation.animatorsById().get(boneId.toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_'));
            }
            if (animator == null) {
                return Sample.EMPTY;
            }

            double time = seconds % animation.length();
            Vector3f rotation = animator.sample("rotation", time);
            Vector3f position = animator.sample("position", time).div(16.0F);
            Vector3f scale = animator.sample("scale", time);
            if (scale.lengthSquared() <= 0.0001F) {
                scale.set(1.0F, 1.0F, 1.0F);
            }
            return new Sample(rotation, position, scale);
        }
    }

    /**
     * animatorsById has one entry per alias, so the same Animator can appear several times among
     * its values.
     */
    public record Animation(String name, double length, Map<String, Animator> animatorsById) {
    }

    public record Animator(Map<String, List<Keyframe>> framesByChannel) {
        boolean isEmpty() {
            return framesByChannel.isEmpty();
        }

        int keyframeCount() {
            int count = 0;
            for (List<Keyframe> frames : framesByChannel.values()) {
                count += frames.size();
            }
            return count;
        }

        /**
         * Returns a new vector each time, so the callers' in-place div and set leave stored
         * keyframes unchanged.
         */
        Vector3f sample(String channel, double time) {
            List<Keyframe> frames = framesByChannel.get(channel);
            if (frames == null || frames.isEmpty()) {
                return new Vector3f();
            }
            // With a single keyframe, or at or before the first one, the first value holds.
            if (frames.size() == 1 || time <= frames.get(0).time()) {
                return new Vector3f(frames.get(0).value());
            }

            Keyframe previous = frames.get(0);
            // next starts at the last keyframe, so a time after it leaves previous and next both
            // on the last frame and returns its value.
            Keyframe next = frames.get(frames.size() - 1);
            for (int i = 1; i < frames.size(); i++) {
                Keyframe candidate = frames.get(i);
                if (time <= candidate.time()) {
                    next = candidate;
                    break;
                }
                previous = candidate;
            }

            // The span floor avoids dividing by zero for keyframes that share a time. Example:
            // frames at 0 with (0,0,0) and at 1 with (10,0,0), sampled at 0.25, give progress 0.25
            // and (2.5,0,0).
            double span = Math.max(0.0001D, next.time() - previous.time());
            float progress = (float) Math.max(0.0D, Math.min(1.0D, (time - previous.time()) / span));
            return new Vector3f(previous.value()).lerp(next.value(), progress);
        }
    }

    /**
     * value is a mutable vector; Animator.sample copies it before any change.
     */
    public record Keyframe(double time, Vector3f value) {
    }

    public record Sample(Vector3f rotationDegrees, Vector3f positionBlocks, Vector3f scale) {
        /**
         * One shared instance with unit scale is returned whenever an animation or bone is not
         * found, so its vectors are the same objects on each return.
         */
        static final Sample EMPTY = new Sample(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));

        /**
         * Counts as motion when the squared length of rotation or position exceeds 0.0001, or any
         * scale axis differs from 1 by more than 0.0001.
         */
        public boolean hasMotion() {
            return rotationDegrees.lengthSquared() > 0.0001F
                    || positionBlocks.lengthSquared() > 0.0001F
                    || Math.abs(scale.x - 1.0F) > 0.0001F
                    || Math.abs(scale.y - 1.0F) > 0.0001F
                    || Math.abs(scale.z - 1.0F) > 0.0001F;
        }
    }
}
