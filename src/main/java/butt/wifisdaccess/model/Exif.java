/*
 * Holds one picture's EXIF details as plain get/set pairs with no checks. The Transcend getExifFor
 * fills it from the card's reply and leaves any field the reply lacks at its default: 0 for
 * numbers and null for size, path, EV and date.
 */
package butt.wifisdaccess.model;

import java.util.Date;

/**
 * Picture informations
 * 
 */
public class Exif {
    /**
     * 0 means the reply gave no usable ISO value.
     */
    private int iso;
    private Size size;
    private double aperture;
    private String path;
    /**
     * EV is kept as the raw text from the reply and is not parsed.
     */
    private String ev;
    private long fileSize;
    private Date date;

    public int getIso() {
        return iso;
    }

    public void setIso(int iso) {
        this.iso = iso;
    }

    /**
     * @return Image size
     */
    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    /**
     * @return Aperture (actual value, not [F/])
     */
    public double getAperture() {
        return aperture;
    }

    public void setAperture(double aperture) {
        this.aperture = aperture;
    }

    /**
     * @return Path of concerning file
     */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getEv() {
        return ev;
    }

    public void setEv(String ev) {
        this.ev = ev;
    }

    /**
     * @return Size in bytes
     */
    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

}
