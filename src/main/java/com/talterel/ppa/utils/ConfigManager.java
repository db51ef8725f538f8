/*
 * Keeps the app's lists in the private "settings" SharedPreferences file, each list as one JSON
 * string under its own key. Each loader reads its key and decodes it through fromJson, and returns
 * an empty list when nothing is stored. saveTracks encodes the whole list again and replaces the
 * old string. Reading and writing share the one Gson instance, so the Track field rule below
 * applies in both directions.
 */
package com.talterel.ppa.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.talterel.ppa.entity.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings file: flags and addresses, the programs and the track metadata, the last two
 * as JSON strings.
 */
public final class ConfigManager {

    /** Name of the preferences file. */
    public static final String PREFS_NAME = "settings";
    /** Key of the program list. */
    public static final String KEY_PROGRAMS = "exp_programs_gson";
    /** Key of the track metadata list. */
    public static final String KEY_TRACKS = "tracks_metadata_gson";

    /**
     * Opened in the constructor and used by every load and save, so all keys live in the same
     * file.
     */
    public final SharedPreferences prefs;
    /**
     * Serializes every field, except a Track's fields without a JSON name (its selection), which
     * is not stored.
     */
    public final Gson gson = new GsonBuilder()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    // A Track field keeps its place in the JSON only when it has @SerializedName;
                    // any other Track field is neither written nor read. Fields of other classes,
                    // such as those of expProgram, are never skipped.
                    return f.getDeclaringClass() == Track.class && f.getAnnotation(SerializedName.class) == null;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();

    public ConfigManager(Context context) {
        // Read and written only by this app.
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The stored programs; an empty list when none are stored yet. */
    public ArrayList<expProgram> loadExpPrograms() {
        // A missing key or an empty string makes fromJson return null, and the next line turns
        // that into a new empty list. Malformed JSON is not caught here, so Gson's exception
        // reaches the caller.
        ArrayList<expProgram> programs = fromJson(prefs.getString(KEY_PROGRAMS, null),
                new TypeToken<ArrayList<expProgram>>() {});
        return programs != null ? programs : new ArrayList<>();
    }

    /** The stored track metadata, newest first; an empty list when none is stored. */
    public ArrayList<Track> loadTracks() {
        ArrayList<Track> tracks = fromJson(prefs.getString(KEY_TRACKS, null),
                new TypeToken<ArrayList<Track>>() {});
        return tracks != null ? tracks : new ArrayList<>();
    }

    /** Replaces the stored track metadata with the list. */
    public void saveTracks(List<Track> tracks) {
        // apply() changes the in-memory value at once and writes the file in the background. The
        // list replaces what was stored and is never merged with it.
        prefs.edit().putString(KEY_TRACKS, gson.toJson(tracks)).apply();
    }

    private <T> T fromJson(String json, TypeToken<T> type) {
        // Keeps both an absent key and an empty string away from Gson.
        if (json == null || json.isEmpty()) return null;
        return gson.fromJson(json, type);
    }
}
