/*
 * Holds one catalogue entry as a mutable bean: title, image, two links, an ad id, genre, stream,
 * year, rating and two lists of message strings. Objects are built either empty and then filled
 * through the setters, or all at once through the eleven-argument constructor.
 */
package org.welneto.televolution.model;

import java.util.ArrayList;

public class Movie {

    private String title;
    private String imagem;
    private String link1;
    private String link2;

    private String adid;

    private String genero;
    private String stream;
    private int year;
    private double rating;
    /**
     * Both lists are stored by reference, so later edits to the list the caller passed in show
     * through the getters.
     */
    private ArrayList<String> msgsFem;
    private ArrayList<String> msgsMasc;


    /**
     * Leaves every String and list null, year at 0 and rating at 0.0 until the setters run.
     */
    public Movie() {}

    public String getAdid() {

        return adid;

    }

    public String getGenero() {
        return genero;
    }


    public String getImagem() {
        return imagem;
    }

    public String getLink1() {
        return link1;
    }

    public String getLink2() {
        return link2;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this object.
     */
    public ArrayList<String> getMsgsFem() {
        return msgsFem;
    }

    public ArrayList<String> getMsgsMasc() {
        return msgsMasc;
    }

    public double getRating() {
        return rating;
    }

    public String getStream() {
        return stream;
    }

    public String getTitle() {
        return title;
    }

    public void setAdid(String adid) {
        this.adid = adid;
    }

    public void setGenero(String genero) {
        this.genero = genero;
    }

    public void setImagem(String imagem) {
        this.imagem = imagem;
    }

    public void setLink1(String link1) {
        this.link1 = link1;
    }

    public void setLink2(String link2) {
        this.link2 = link2;
    }



    public void setMsgsFem(ArrayList<String> msgsFem) {
        this.msgsFem = msgsFem;
    }

    public void setMsgsMasc(ArrayList<String> msgsMasc) {
        this.msgsMasc = msgsMasc;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Parameters follow field declaration order; title through stream are seven adjacent Strings,
     * so swapping two of them compiles without error.
     */
    public Movie(String title, String imagem, String link1, String link2, String adid, String genero, String stream, int year, double rating, ArrayList<String> msgsFem, ArrayList<String> msgsMasc) {
        this.title = title;
        this.imagem = imagem;
        this.link1 = link1;
        this.link2 = link2;
        this.adid = adid;
        this.genero = genero;
        this.stream = stream;
        this.year = year;
        this.rating = rating;
        this.msgsFem = msgsFem;
        this.msgsMasc = msgsMasc;
    }
}
