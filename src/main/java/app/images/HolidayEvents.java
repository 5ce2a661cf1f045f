/*
 * Keeps a hard-coded calendar of commemorative dates, each mapped to lowercase Portuguese
 * keywords, and checks whether a piece of text mentions a keyword for the current or the previous
 * day. addDayEvents appends the keywords for one month and day, getDayEvents calls it for today
 * and yesterday from the device clock, and matchesDayEvent lowercases the text and looks for any
 * of those keywords as a substring. Nothing is cached, so every match rebuilds the list from the
 * current date.
 */
package app.images;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Commemorative dates of today and yesterday, used to match text against them.
 */
public class HolidayEvents {

    public static final boolean DEBUG = false;

    /**
     * Appends to the caller's list instead of returning one, so both days in getDayEvents fill a
     * single list. Month is 1-based (1 is January), and a month outside 1 to 12 or a day with no
     * entry adds nothing; duplicates are kept.
     */
    public static void addDayEvents(List<String> events, int month, int day) {
        if (month == 1) {
            if (day == 1) events.add("ano novo");
            if (day == 6) events.add("dia de reis");
        } else if (month == 2) {
            if (day == 14) {
                events.add("dia dos namorados");
                events.add("valentine");
                events.add("amor");
                events.add("namorados");
            }
            if (day == 20) events.add("dia mundial da justi\u00e7a social");
        } else if (month == 3) {
            if (day == 8) {
                events.add("dia da mulher");
                events.add("mulher");
                events.add("mulheres");
            }
            if (day == 15) events.add("dia do consumidor");
            if (day == 20) events.add("dia da felicidade");
            if (day == 21) events.add("dia mundial da poesia");
        } else if (month == 4) {
            if (day == 1) events.add("dia da mentira");
            if (day == 7) events.add("dia mundial da sa\u00fade");
            if (day == 12) events.add("dia do obstetra");
            if (day == 18) events.add("dia nacional do livro infantil");
            if (day == 19) events.add("dia do \u00edndio");
            if (day == 22) events.add("dia da terra");
            if (day == 23) events.add("dia mundial do livro");
        } else if (month == 5) {
            if (day == 1) {
                events.add("dia do trabalho");
                events.add("trabalhador");
            }

            // Days 8 to 15 except 11 get this phrase from a single-day line, and the range block
            // below adds it again for all of 8 to 15. Day 10 therefore yields it twice and day 11
            // once, which is harmless because matchesDayEvent returns on the first hit.
            if (day == 8) events.add("dia das m\u00e3es");
            if (day == 9) events.add("dia das m\u00e3es");
            if (day == 10) events.add("dia das m\u00e3es");
            if (day == 12) events.add("dia das m\u00e3es");
            if (day == 13) events.add("dia das m\u00e3es");
            if (day == 14) events.add("dia das m\u00e3es");
            if (day == 15) events.add("dia das m\u00e3es");

            if (day >= 8 && day <= 15) {
                events.add("m\u00e3e");
                events.add("m\u00e3es");
                events.add("dia das m\u00e3es");
            }

            if (day == 15) events.add("dia do assistente social");
            if (day == 18) events.add("dia dos museus");
            if (day == 25) events.add("dia da toalha");
        } else if (month == 6) {
            if (day == 1) events.add("dia mundial da crian\u00e7a");
            if (day == 5) events.add("dia mundial do meio ambiente");
            if (day == 12) events.add("dia dos namorados");
            if (day == 20) events.add("dia do amigo");
            if (day == 21) events.add("dia do amigo");
            if (day == 23) events.add("dia do amigo");
        } else if (month == 7) {
            if (day == 20) {
                events.add("dia do amigo");
                events.add("amigo");
                events.add("amigos");
            }
            if (day == 25) events.add("dia do escritor");
            if (day == 30) events.add("dia da amizade");
        } else if (month == 8) {
            if (day == 8) events.add("dia dos pais");
            if (day == 9) events.add("dia dos pais");
            if (day == 10) events.add("dia dos pais");
            if (day == 11) events.add("dia dos pais");
            if (day == 12) events.add("dia dos pais");
            if (day == 13) events.add("dia dos pais");
            if (day == 14) events.add("dia dos pais");
            if (day == 15) events.add("dia dos pais");

            // As in May, days 8 to 15 get the phrase from both the single-day lines and this
            // block, plus the short words pai and pais.
            if (day >= 8 && day <= 15) {
                events.add("pai");
                events.add("pais");
                events.add("dia dos pais");
            }

            if (day == 12) events.add("dia dos estudantes");
            if (day == 13) events.add("dia do economista");
            if (day == 15) events.add("dia do solteiro");
            if (day == 22) events.add("dia do folclore");
        } else if (month == 9) {
            if (day == 5) events.add("dia da amaz\u00f4nia");
            if (day == 7) events.add("independ\u00eancia");
            if (day == 21) events.add("dia da \u00e1rvore");
            if (day == 22) events.add("dia sem carro");
            if (day == 27) events.add("dia do turismo");
        } else if (month == 10) {
            if (day == 1) events.add("dia internacional do idoso");
            if (day == 4) events.add("dia dos animais");
            if (day == 12) {
                events.add("dia das crian\u00e7as");
                events.add("crian\u00e7a");
                events.add("crian\u00e7as");
            }
            if (day == 15) events.add("dia do professor");
            if (day == 16) events.add("dia mundial da alimenta\u00e7\u00e3o");
            if (day == 31) {
                events.add("halloween");
                events.add("dia das bruxas");
            }
        } else if (month == 11) {
            if (day == 2) events.add("finados");
            if (day == 15) events.add("proclama\u00e7\u00e3o da rep\u00fablica");
            if (day == 20) events.add("dia da consci\u00eancia negra");
            if (day == 25) events.add("dia internacional contra a viol\u00eancia \u00e0 mulher");
        } else if (month == 12) {
            if (day == 1) events.add("dia mundial de luta contra aids");
            if (day == 8) events.add("dia da fam\u00edlia");
            if (day == 10) events.add("dia dos direitos humanos");
            if (day == 20) events.add("dia do mec\u00e2nico");
            // Christmas Eve and Christmas share natal and noel, and because yesterday is also
            // checked, December 25 and 26 both match them.
            if (day == 24) {
                events.add("natal");
                events.add("noel");
                events.add("v\u00e9spera de natal");
            }
            if (day == 25) {
                events.add("natal");
                events.add("noel");
            }
            // Together with January 1 and the yesterday lookup, ano novo matches from December 31
            // through January 2.
            if (day == 31) {
                events.add("ano novo");
                events.add("r\u00e9veillon");
                events.add("virada");
            }
        }    }


    /**
     * Returns today's keywords followed by yesterday's, using the default time zone and locale
     * that Calendar.getInstance picks up.
     */
    public static List<String> getDayEvents() {

        List<String> events = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();

        // Calendar.MONTH is zero-based, so adding 1 gives the 1 to 12 numbering that addDayEvents
        // tests against.
        int todayMonth = calendar.get(Calendar.MONTH) + 1;
        int todayDay = calendar.get(Calendar.DAY_OF_MONTH);

        // A fresh instance is taken so that stepping back one day leaves today's values untouched.
        // Calendar.add rolls over month and year, so on March 1 of a non-leap year yesterday
        // becomes month 2, day 28.
        calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        int yesterdayMonth =  calendar.get(Calendar.MONTH) + 1;
        int yesterdayDay =  calendar.get(Calendar.DAY_OF_MONTH);
        addDayEvents(events, todayMonth, todayDay);
        addDayEvents(events, yesterdayMonth, yesterdayDay);

        return events;
    }

    /**
     * Null gives false; otherwise the test is a case-insensitive substring match, so a short
     * keyword also hits inside longer words. On February 14, for example, "Amores eternos"
     * lowercases to text that contains amor and returns true.
     */
    public static boolean matchesDayEvent(String value) {

        if (value == null) return false;

        value = value.toLowerCase(Locale.getDefault());

        for (String event : getDayEvents()) {
            // The keywords are already lowercase, so lowercasing them with the same locale only
            // keeps both sides of contains under one case mapping.
            if (value.contains(event.toLowerCase(Locale.getDefault())))
            {
                return true; }
        }


        return false;
    }
}
