/*
 * Wraps one message link with an optional names string; the only constructor requires the link,
 * leaving nomes null until setNomes is called.
 */
package org.welneto.televolution.model;

public class Playtelemensagens {

    private String link;
    private String nomes;

    public Playtelemensagens(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    public String getNomes() {
        return nomes;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setNomes(String nomes) {
        this.nomes = nomes;
    }
}
