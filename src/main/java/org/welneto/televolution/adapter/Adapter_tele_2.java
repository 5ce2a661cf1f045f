/*
 * Lists Playtelemensagens entries and builds a readable title from each entry's link. It takes the
 * last path segment, URL-decodes it, lowercases it, and runs it through the ordered chain of regex
 * replacements in bbcode. The genre and image come from the "genero" shared preferences file; they
 * are read whenever a new row view is inflated and kept in fields that all rows share. The genre
 * sets both the subtitle text and its color. filter narrows the caller's list in place by a
 * case-insensitive match on the link, restoring from a snapshot taken at construction, and each
 * row's open button finds the hosting AdapterView and calls performItemClick so it acts like a tap
 * on the row.
 */
package org.welneto.televolution.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.welneto.televolution.R;
import org.welneto.televolution.model.Playtelemensagens;

import app.images.ImageLoader;

import org.apache.commons.text.WordUtils;

public class Adapter_tele_2 extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater = null;
    /**
     * The caller's list, shown directly and cleared and refilled by filter.
     */
    private List<Playtelemensagens> telemensagensList;
    /**
     * Unfiltered snapshot taken in the constructor and used as the source for filter.
     */
    private ArrayList<Playtelemensagens> arraylist;
    private String[] title;
    private ArrayList<String> arraylist2;
    int counter = 0;
    /**
     * Shared across all rows and overwritten at each inflate, so every row shows the values read
     * at the latest inflate; genero defaults to "Indefinido" and imagem may be null.
     */
    String imagem, genero;

    public Adapter_tele_2(Activity activity, List<Playtelemensagens> telemensagensList) {
        this.activity = activity;
        this.telemensagensList = telemensagensList;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.arraylist = new ArrayList<Playtelemensagens>();
        this.arraylist.addAll(telemensagensList);

        // Shown each time an adapter is constructed.
        Toast.makeText(activity, "Pressione Voltar para ver as categorias '<' ", Toast.LENGTH_SHORT).show();
    }



    // search  -start  ///////////////////////////////////  //////////////////////////////
    private static String bbcode(String str) {
        // LinkedHashMap keeps insertion order, which matters because each key sees the output of
        // the earlier ones; "aniversario" becomes "aniv ersario" at the "aniv" step and then
        // "aniversário " at a later step; re-putting "feminino" keeps its first position.
        Map<String, String> codes = new LinkedHashMap<>();
        codes.put("mp3", "");
        codes.put("ff", "");
        codes.put("mm", "");
        codes.put("wmv", "");
        codes.put("\\.", " ");
        codes.put("1", "");
        codes.put("2", "");
        codes.put("3", "");
        codes.put("4", "");
        codes.put("5", "");
        codes.put("6", "");
        codes.put("7", "");
        codes.put("8", "");
        codes.put("9", "");
        codes.put("0", "");
        codes.put("Mp", " ");
        codes.put("&", "");
        codes.put("_", " ");
        codes.put("%", " ");
        codes.put("Wmv", " ");
        codes.put("\\(", "");
        codes.put("\\)", "");
        codes.put("-f ", "- F ");
        codes.put("-m ", "- M ");
        codes.put("-fem", "");
        codes.put("- -", "-");
        codes.put("  ", " ");
        codes.put("-", " - ");
        codes.put("anos", "");
        codes.put("femin", "");
        codes.put("ina ", " ");
        codes.put("feminino", " ");
        codes.put("masc", "");
        codes.put("ulino", "");
        codes.put("feminino", " ");
        codes.put(" S ", "");
        codes.put("mae", "mãe");
        codes.put("--", "-");
        codes.put("maes", "mães");
        codes.put("aniv", "aniv ");
        codes.put("artista", "");
        codes.put("trilha", "");
        codes.put("aniv ersario", "aniversário ");
        codes.put("aniv ersário", "aniversário ");
        // Each key is a regex applied with replaceAll; for example, "parabens_01.mp3" loses "mp3",
        // its dot becomes a space, its digits go, and "_" becomes a space, giving "parabens  ",
        // which the double-space rule reduces to "parabens ".
        for (Map.Entry<String, String> entry : codes.entrySet()) {
            str = str.replaceAll(entry.getKey(), entry.getValue());
        }
        return str;
    }

    /**
     * Matches against the raw link, not the cleaned title, so a shown "mãe" is found only by the
     * spelling used in the link.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        ArrayList<Playtelemensagens> temp = new ArrayList<>();
        if (charText.length() == 0) {
            temp.addAll(arraylist);
        } else {
            for (Playtelemensagens cn : arraylist) {
                if (cn.getLink().toLowerCase(Locale.getDefault()).contains(charText)) {
                    temp.add(cn);
                }
            }
        }

        // Same lock as the synchronized getCount, so the count is not read midway through the
        // clear and refill.
        synchronized (this) {
            telemensagensList.clear();
            telemensagensList.addAll(temp);
        }

        notifyDataSetChanged();
    }

    // search  - end ///////////////////////////////////  //////////////////////////////////////////

    @Override
    public synchronized int getCount() {
        // Defensive: return 0 if list is null
        return telemensagensList != null ? telemensagensList.size() : 0;
    }

    @Override
    public Playtelemensagens getItem(int position) {
        try {
            if (telemensagensList == null || position < 0 || position >= telemensagensList.size()) return null;
            return telemensagensList.get(position);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View vi, ViewGroup parent) {
        final ViewHolder holder;
        View v = vi;

        if (vi == null) {
            v = inflater.inflate(R.layout.row_msg, null);
            holder = new ViewHolder();
            holder.titulo = v.findViewById(R.id.title);
            holder.subt = v.findViewById(R.id.genre);
            holder.image =  v.findViewById(R.id.thumb);
            holder.back = v.findViewById(R.id.imageback);
            holder.relrow = v.findViewById(R.id.relrow);
            holder.btnOpen = v.findViewById(R.id.btn_open);
            // Preferences are read only when a row is inflated, not when a recycled row is
            // rebound.
            SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("genero", Context.MODE_PRIVATE);
            // Reads the data from the sharedpreferences file
            genero = preferences.getString("genero", "Indefinido");
            imagem = preferences.getString("imagem", null);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final TextView titulo = holder.titulo;
        final TextView subt = holder.subt;
        CircularNetworkImageView back = holder.back;
        try {
            // Check bounds before calling get()
            if (position < 0 || position >= telemensagensList.size()) {
                titulo.setText("Mensagem");
                subt.setText("Linda mensagem");
                // don't attach click listener if item is invalid
                return v;
            }

            String fileName = telemensagensList.get(position).getLink();
            try {
                // With no slash, lastIndexOf gives -1, so the substring starts at 0 and keeps the
                // whole link.
                fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
                // A malformed percent escape makes decode throw, and the inner catch then shows
                // the placeholder texts.
                fileName = URLDecoder.decode(fileName, "UTF-8");
                fileName = fileName.toLowerCase();
                // Removes only the first hyphen, before bbcode turns the remaining ones into " -
                // ".
                fileName = fileName.replaceFirst("-", "");
                fileName = bbcode(fileName);

                // A name ending in a hyphen loses one hyphen and shows no image; a title that is
                // empty once hyphens and spaces are stripped shows "Mensagem".
                if (fileName.endsWith("-")) {
                    fileName = fileName.substring(0, (fileName.length() - 1));
                    // Null delimiters make WordUtils split on whitespace, so each word gets an
                    // upper-case first letter.
                    String formated = WordUtils.capitalize(fileName, null);
                    String check = formated.replaceAll("-", " ").replaceAll(" ", "");
                    if (!check.isEmpty()) {
                        titulo.setText(WordUtils.capitalize(fileName, null));
                    } else {
                        titulo.setText("Mensagem");
                    }
                } else {
                    String formated = WordUtils.capitalize(fileName, null);
                    // In this branch only spaces are stripped for the emptiness check.
                    String check = formated.replaceAll(" ", "");
                    if (!check.isEmpty()) {
                        titulo.setText(WordUtils.capitalize(fileName, null));
                    } else {
                        titulo.setText("Mensagem");
                    }
                    // carrega imagem
                    ImageLoader.loadRoundedImage(activity, imagem, "", back);
                }

                // Only a genre containing "Masculina" gets the btmasc color; any other value,
                // including the "Indefinido" default, gets btfemn.
                if (genero.contains("Masculina")) {
                    holder.subt.setTextColor(activity.getResources().getColor(R.color.btmasc));
                } else {
                    holder.subt.setTextColor(activity.getResources().getColor(R.color.btfemn));
                }
                subt.setText(genero);

            } catch (Exception e) {
                titulo.setText("Mensagem");
                subt.setText("Linda mensagem");
                e.printStackTrace();

            }
        } catch (Exception e) {
            counter = 0;
            e.printStackTrace();

        }

        // Setup OPEN button to perform the same item click as a row click
        final View itemView = v;
        View btn = holder.btnOpen;
        if (btn != null) {
            // The listener is set again on every bind, so the captured position always matches the
            // item now in this row.
            btn.setOnClickListener(view -> {
                try {
                    if (position < 0 || position >= telemensagensList.size()) return;
                    // A row with no parent (detached) makes the click do nothing.
                    View parentContainer = (View) itemView.getParent();
                    if (parentContainer == null) return;
                    View root = parentContainer.getRootView();
                    if (root == null) return;

                    // Try to find AdapterView (ListView, GridView)
                    AdapterView hostList = root.findViewById(android.R.id.list);
                    if (hostList == null) {
                        // Fall back to the view with id recycler_view
                        View rv = root.findViewById(R.id.recycler_view);
                        if (rv instanceof AdapterView) {
                            hostList = (AdapterView) rv;
                        }
                    }

                    if (hostList != null) {
                        // Simulate a click on the adapter item
                        hostList.performItemClick(itemView, position, hostList.getItemIdAtPosition(position));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        }

        return v;
    }

    /**
     * Cached child views of one row, stored in the row's tag so lookups run only when a row is
     * inflated.
     */
    public static class ViewHolder {
        public TextView titulo;
        public TextView subt;
        ImageView image;
        public CircularNetworkImageView back;
        public RelativeLayout relrow;
        public Button btnOpen;
    }
}
