/*
 * Holds one menu entry as a mutable bean: title, image, three links, a genre string, stream, year,
 * rating, and two string lists, genre and permitidos. It is filled either through setters after
 * the empty constructor or in one step by the eleven-argument constructor.
 */
package org.welneto.televolution.model;

import java.util.ArrayList;

public class Movie_Menu {

    private String title;
    private String imagem;
    private String link1;
    private String link2;
    private String link3;

    private String genero;
    private String stream;
    private int year;
    private double rating;
    /**
     * genre is a list kept apart from the single-string genero field; each has its own setter and
     * neither updates the other.
     */
    private ArrayList<String> genre;
    private ArrayList<String> permitidos;


    /**
     * All references start null, year at 0 and rating at 0.0 until setters are called.
     */
    public Movie_Menu() {}

    public String getGenero() {
        return genero;
    }

    public ArrayList<String>getGenre() {
        return genre;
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

    public String getLink3() {
        return link3;
    }

    /**
     * Returns the stored list itself rather than a copy, so caller edits change this object.
     */
    public ArrayList<String> getPermitidos() {
        return permitidos;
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

    public void setGenero(String genero) {
        this.genero = genero;
    }

    public void setGenre(ArrayList<String> genre) {this.genre = genre; }

    public void setImagem(String imagem) {
        this.imagem = imagem;
    }

    public void setLink1(String link1) {
        this.link1 = link1;
    }

    public void setLink2(String link2) {
        this.link2 = link2;
    }

    public void setLink3(String link3) {
        this.link3 = link3;
    }



    public void setPermitidos(ArrayList<String> permitidos) {
        this.permitidos = permitidos;
    }

    public void setRating (double rating) {
        this.rating = rating;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Arguments follow field order; the first seven are all Strings, so misplaced values compile
     * silently.
     */
    public Movie_Menu(String title, String imagem, String link1, String link2, String link3, String genero, String stream, int year, double rating, ArrayList<String>genre, ArrayList<String> permitidos) {
        this.title = title;
        this.imagem = imagem;
        this.link1 = link1;
        this.link2 = link2;
        this.link3 = link3;
        this.genero = genero;
        this.stream = stream;
        this.year = year;
        this.rating = rating;
        this.genre = genre;
        this.permitidos = permitidos;
    }
}
