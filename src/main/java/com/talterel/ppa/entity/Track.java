/*
 * Holds the stored metadata of one local track file, with Gson field names fixed by SerializedName
 * so the JSON keys stay stable if the Java fields are renamed. A track is identified only by its
 * file URI: equals and hashCode use nothing else. In GpsService, the two-argument constructor
 * creates the entry when recording starts. That entry is later found again by URI in the loaded
 * list, then either marked COMPLETED with its final name or removed.
 */
package com.talterel.ppa.entity;

import com.google.gson.annotations.SerializedName;

import status.TrackStatus;

import java.io.Serializable;
import java.util.Objects;

/**
 * Representa los metadatos de un archivo de traza local.
 */
public class Track implements Serializable {

    @SerializedName("fileName")
    private String fileName;

    @SerializedName("fileUriString")
    private String fileUriString;

    @SerializedName("status")
    private TrackStatus status;

    @SerializedName("alias")
    private String alias;

    @SerializedName("colorIndex")
    private int colorIndex;

    @SerializedName("isShownOnMap")
    private boolean isShownOnMap;

    @SerializedName("reserved1")
    private String reserved1;

    @SerializedName("reserved2")
    private String reserved2;

    @SerializedName("reserved3")
    private String reserved3;

    /**
     * Unlike the other fields, this one has no SerializedName. The constructor still resets it to
     * false.
     */
    private boolean isSelected;
    /**
     * The constructors never set this, so it stays null until setFilePath is called.
     */
    @SerializedName("filePath")
    private String filePath;

    /**
     * Constructor por defecto.
     */
    public Track() {
    }

    /**
     * Constructor con campos principales.
     *
     * @param fileUriString URI del archivo de traza
     * @param fileName      Nombre del archivo de traza
     */
    public Track(String fileUriString, String fileName) {
        // A new track starts as RECORDING with an empty alias, colour index 0 and hidden from the
        // map, because GpsService builds it when a recording begins.
        this.fileUriString = fileUriString;
        this.fileName      = fileName;
        this.status        = TrackStatus.RECORDING;
        this.alias         = "";
        this.colorIndex    = 0;
        this.isShownOnMap  = false;
        this.isSelected    = false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Track track = (Track) o;
        // Only the URI counts, so two tracks with the same URI but different names or status are
        // equal. List.remove therefore drops the first entry with a matching URI.
        return Objects.equals(fileUriString, track.fileUriString);
    }

    public String getAlias() {
        return alias;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public String getFileName() {
        // Unlike the other getters, this one turns a null name into an empty string, so callers
        // need no null check.
        return (fileName != null ? fileName : "");
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileUriString() {
        return fileUriString;
    }

    public String getReserved1() {
        return reserved1;
    }

    public String getReserved2() {
        return reserved2;
    }

    public String getReserved3() {
        return reserved3;
    }

    public TrackStatus getStatus() {
        return status;
    }

    @Override
    public int hashCode() {
        // This hashes the same single field that equals compares, which keeps hash-based
        // collections consistent with equality.
        return Objects.hash(fileUriString);
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isShownOnMap() {
        return isShownOnMap;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Changing the URI changes equality and the hash. A track already held in a hash-based set or
     * map can no longer be found there after this call.
     */
    public void setFileUriString(String fileUriString) {
        this.fileUriString = fileUriString;
    }

    public void setReserved1(String reserved1) {
        this.reserved1 = reserved1;
    }

    public void setReserved2(String reserved2) {
        this.reserved2 = reserved2;
    }

    public void setReserved3(String reserved3) {
        this.reserved3 = reserved3;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setShownOnMap(boolean shownOnMap) {
        isShownOnMap = shownOnMap;
    }

    public void setStatus(TrackStatus status) {
        this.status = status;
    }
}
