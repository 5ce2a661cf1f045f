package org.welneto.televolution.model;

/**
 * The adapter reads only the link, filtering on it and deriving the displayed title from it.
 */
public class Playtelemensagens {

    private String links;
    private String nomes;

    public Playtelemensagens(String links) {
        this.links = links;
        this.nomes = nomes;
    }

    public String getLink() {
        return links;
    }

    public String getNomes() {
        return nomes;
    }

    public void setLink(String links) {
        this.links = links;
    }

    public void setNomes(String nomes) {
        this.nomes = nomes;
    }
}
