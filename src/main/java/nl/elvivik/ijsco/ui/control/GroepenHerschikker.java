/*
 * Moves one player to a new row, possibly in another group, working on copies of each group's
 * real-player lists and writing them all back only at the end, so any early rejection leaves the
 * groups unchanged. Within one group the player is simply reinserted. Across groups the player is
 * inserted in the target group, and each group from the target toward the source passes one edge
 * player on to its neighbour, so every group ends at its original size. A separate method builds a
 * text key from a schema, a mask and the present players.
 */
package nl.elvivik.ijsco.ui.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import nl.elvivik.ijsco.data.Groepen;
import nl.elvivik.ijsco.data.Schema;
import nl.elvivik.ijsco.data.Speler;
import nl.elvivik.ijsco.data.Spelers;

/**
 * Verplaatst spelers tussen groepen en per groep op rij.
 *
 * Strategie:
 * - gelijke groep: verplaats binnen de groep
 * - verschillende groep: voeg in op gewenste plek
 * - en schuif spelers tussen de groepen door, zodat de groepsgroottes gelijk blijven
 */
public class GroepenHerschikker {

    /**
     * Returns false for a missing or empty grouping, a group index out of range, a source row out
     * of range or a negative target row; a target row past the end is clamped to an append.
     */
    public static boolean verplaats(Groepen groepen, int vanGroep, int vanRij, int naarGroep, int naarRij) {
        if (groepen == null || groepen.getAantal() == 0) {
            return false;
        }

        if (vanGroep < 0 || vanGroep >= groepen.getAantal()) {
            return false;
        }

        if (naarGroep < 0 || naarGroep >= groepen.getAantal()) {
            return false;
        }

        List<List<Speler>> lijsten = lijsten(groepen);
        List<Speler> vanLijst = lijsten.get(vanGroep);
        List<Speler> naarLijst = lijsten.get(naarGroep);

        if (vanRij < 0 || vanRij >= vanLijst.size()) {
            return false;
        }

        if (naarRij < 0) {
            return false;
        }

        Speler speler = vanLijst.remove(vanRij);

        if (vanGroep == naarGroep) {
            int doel = naarRij;
            // The removal shifted later rows up by one, so a downward move targets one index
            // lower: from row 1 to row 4 in five players puts the player at index 3 of the
            // remaining four, just before the old row 4.
            if (doel > vanRij) {
                doel--;
            }
            doel = Math.min(doel, naarLijst.size());
            naarLijst.add(doel, speler);
        } else {
            int doel = Math.min(naarRij, naarLijst.size());
            naarLijst.add(doel, speler);

            if (naarGroep < vanGroep) {
                // schuif telkens de laatste speler door naar de groep eronder
                for (int i = naarGroep; i < vanGroep; i++) {
                    List<Speler> boven = lijsten.get(i);
                    List<Speler> onder = lijsten.get(i + 1);
                    // The moved player is skipped in case it was appended as the last player, so
                    // the previous last player moves down instead.
                    Speler laatste = laatsteBehalve(boven, speler);
                    onder.add(0, laatste);
                }
            } else {
                // schuif telkens de eerste speler door naar de groep erboven
                for (int i = naarGroep; i > vanGroep; i--) {
                    List<Speler> onder = lijsten.get(i);
                    List<Speler> boven = lijsten.get(i - 1);
                    // The moved player is skipped in case it was inserted at index 0, so the next
                    // player moves up instead.
                    Speler eerste = eersteBehalve(onder, speler);
                    boven.add(eerste);
                }
            }
        }

        schrijfTerug(groepen, lijsten);
        return true;
    }

    /**
     * Returns an empty string when the schema or player list is null; absent or null players are
     * left out of the key.
     */
    public static String maakSleutel(Schema schema, int nobyesmask, Spelers aanwezigen) {
        if (schema == null || aanwezigen == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(schema.getGroepen()).append(":");
        sb.append(schema.getByes()).append(":");
        sb.append(nobyesmask).append(":");
        int[] groottes = schema.getGroepsgroottes();
        sb.append(Arrays.toString(groottes)).append(":");

        List<Speler> sorted = new ArrayList<>();
        for (int i = 0; i < aanwezigen.size(); i++) {
            Speler s = aanwezigen.get(i);
            if (s != null && s.isAanwezig()) {
                sorted.add(s);
            }
        }

        // Sorting by number, then name, then rating makes the key the same whatever order the
        // players are stored in.
        sorted.sort(Comparator
            .comparingInt(Speler::getKnsbnummer)
            .thenComparing(Speler::getNaam)
            .thenComparingInt(Speler::getRating));

        for (Speler s : sorted) {
            sb.append(s.getKnsbnummer()).append(",");
            sb.append(s.getNaam()).append(",");
            sb.append(s.getRating()).append(";");
        }
        return sb.toString();
    }

    private static List<List<Speler>> lijsten(Groepen groepen) {
        List<List<Speler>> result = new ArrayList<>();
        for (int i = 0; i < groepen.getAantal(); i++) {
            // Copies each list so changes stay local until schrijfTerug.
            result.add(new ArrayList<>(groepen.getGroep(i).getEchteSpelers()));
        }
        return result;
    }

    private static void schrijfTerug(Groepen groepen, List<List<Speler>> lijsten) {
        for (int i = 0; i < groepen.getAantal(); i++) {
            groepen.getGroep(i).setEchteSpelers(lijsten.get(i));
        }
    }

    private static Speler laatsteBehalve(List<Speler> lijst, Speler exclude) {
        for (int i = lijst.size() - 1; i >= 0; i--) {
            Speler s = lijst.get(i);
            if (s != exclude) {
                lijst.remove(i);
                return s;
            }
        }
        // Reached when the list holds nothing but the excluded player, for example when it was
        // moved into an empty group.
        throw new IllegalStateException("Kan geen speler vinden om te verplaatsen");
    }

    private static Speler eersteBehalve(List<Speler> lijst, Speler exclude) {
        for (int i = 0; i < lijst.size(); i++) {
            Speler s = lijst.get(i);
            if (s != exclude) {
                lijst.remove(i);
                return s;
            }
        }
        throw new IllegalStateException("Kan geen speler vinden om te verplaatsen");
    }
}
