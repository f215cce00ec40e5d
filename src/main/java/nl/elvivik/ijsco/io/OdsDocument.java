/*
 * Loads an OpenDocument spreadsheet ZIP into memory, edits its content, styles and meta XML as DOM
 * trees, and writes a new ZIP. The constructor reads every entry and parses the XML parts. Callers
 * then find or copy tables, reach cells through getCell, and set values, formulas, styles,
 * protection and page setup. All these edits change only the in-memory trees. Nothing reaches disk
 * until save serializes the trees back into the entry map, writes the mimetype entry first and
 * then the rest. Cell and row addressing is zero-based and splits repeated rows or cells as
 * needed, so each position gets its own element.
 */
package nl.elvivik.ijsco.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Bewerkt een OpenDocument Spreadsheet op DOM-niveau binnen het ZIP-bestand:
 * herhaalde rijen/kolommen, verwijzingen met bladnaam, tabelbescherming en
 * afdrukinstellingen.
 */
class OdsDocument {

    /**
     * Lookups match on these namespace URIs plus local names, so the prefixes a file happens to
     * use do not matter. New elements and attributes are created with the usual office, table,
     * style, fo, text, calcext and meta prefixes.
     */
    static final String NS_OFFICE   = "urn:oasis:names:tc:opendocument:xmlns:office:1.0";
    static final String NS_TABLE    = "urn:oasis:names:tc:opendocument:xmlns:table:1.0";
    static final String NS_TEXT     = "urn:oasis:names:tc:opendocument:xmlns:text:1.0";
    static final String NS_STYLE    = "urn:oasis:names:tc:opendocument:xmlns:style:1.0";
    static final String NS_FO       = "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0";
    static final String NS_CALCEXT  = "urn:org:documentfoundation:names:experimental:calc:xmlns:calcext:1.0";
    static final String NS_META     = "urn:oasis:names:tc:opendocument:xmlns:meta:1.0";

    /**
     * Used as the repeat count of the filler cell in each new row, so a row created by getRow
     * covers every column index that getCell can ask for.
     */
    private static final int MAX_COLS = 16384;

    /**
     * Holds every non-directory ZIP entry by name, in the order it was read. save writes them back
     * in this order, after the mimetype entry.
     */
    private final Map<String, byte[]> entries = new LinkedHashMap<>();
    /**
     * Parsed from the entries at construction and serialized back only by save. meta stays null
     * when the package has no meta.xml.
     */
    private final Document content;
    private final Document styles;
    private final Document meta;

    /**
     * Cached container elements. The constructor refuses a file where any of them is missing, so
     * later methods use them without null checks.
     */
    private final Element spreadsheet;
    private final Element contentAutoStyles;
    private final Element stylesAutoStyles;
    private final Element masterStyles;

    /**
     * Maps an original table style name to its landscape copy, so tables that share a style share
     * a single set of cloned layout, master page and table styles.
     */
    private final Map<String, String> landscapeTableStyles = new HashMap<>();
    /**
     * Incremented once per new landscape style set to keep the generated style names unique, e.g.
     * MpmIJSCO1, then MpmIJSCO2.
     */
    private int styleCounter = 0;

    // ----------- Opening -------------------------------------------------

    OdsDocument(File file) throws Exception {
        // Every non-directory entry is read fully into memory before the ZIP is closed. Later
        // edits and the final save work only on these bytes.
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> e = zip.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                if (entry.isDirectory()) continue;
                try (InputStream in = zip.getInputStream(entry)) {
                    entries.put(entry.getName(), in.readAllBytes());
                }
            }
        }
        // content.xml and styles.xml are required, and parse throws an IOException if either is
        // absent. meta.xml is optional.
        content = parse("content.xml");
        styles  = parse("styles.xml");
        meta    = entries.containsKey("meta.xml") ? parse("meta.xml") : null;

        // body may be absent, so spreadsheet is looked up only through a found body. Only direct
        // children are searched.
        Element body = first(content.getDocumentElement(), NS_OFFICE, "body");
        spreadsheet = body == null ? null : first(body, NS_OFFICE, "spreadsheet");
        contentAutoStyles = first(content.getDocumentElement(), NS_OFFICE, "automatic-styles");
        stylesAutoStyles  = first(styles.getDocumentElement(), NS_OFFICE, "automatic-styles");
        masterStyles      = first(styles.getDocumentElement(), NS_OFFICE, "master-styles");
        // Any missing container makes the file invalid, and nothing is edited.
        if (spreadsheet == null || contentAutoStyles == null
                || stylesAutoStyles == null || masterStyles == null) {
            throw new IOException("Ongeldig ODS bestand: " + file.getName());
        }
    }

    // ----------- Tabellen ------------------------------------------------

    Element getTable(String name) {
        // Returns the first direct table child of the spreadsheet whose table:name equals name
        // exactly, or null if there is none.
        for (Element t : children(spreadsheet, NS_TABLE, "table")) {
            if (name.equals(t.getAttributeNS(NS_TABLE, "name"))) return t;
        }
        return null;
    }

    /** De tabel op positie index, of null als die er niet is. */
    Element getTableAt(int index) {
        List<Element> tables = children(spreadsheet, NS_TABLE, "table");
        return index < tables.size() ? tables.get(index) : null;
    }

    /**
     * Kopieert een tabel onder de naam {@code newName}, past verwijzingen naar
     * de oude bladnaam aan en voegt de kopie na de laatste tabel in.
     */
    Element cloneTable(Element source, String newName) {
        // The deep clone copies rows, cells, columns and attributes. It is not yet attached, so
        // renaming inside it cannot touch the source table.
        String oldName = source.getAttributeNS(NS_TABLE, "name");
        Element copy = (Element) source.cloneNode(true);
        copy.setAttributeNS(NS_TABLE, "table:name", newName);

        // Blad-lokale benoemde expressies worden niet meegekopieerd.
        for (Element ne : children(copy, NS_TABLE, "named-expressions")) {
            // children returns a fresh list, so removing while looping over it is fine. Only
            // named-expression blocks that are direct children of the table are dropped.
            copy.removeChild(ne);
        }
        // Only the quoted form followed by a dot is rewritten. For example, 'Blad'. becomes
        // 'Kopie'. in every attribute of the copy, including formulas and print ranges.
        renameSheetRefs(copy, quote(oldName) + ".", quote(newName) + ".");

        List<Element> tables = children(spreadsheet, NS_TABLE, "table");
        // If the last table is the spreadsheet's last child, after is null, and insertBefore then
        // appends the copy at the end.
        Node after = tables.get(tables.size() - 1).getNextSibling();
        spreadsheet.insertBefore(copy, after);
        return copy;
    }

    void removeTable(String name) {
        // The named-range and named-expression cleanup below runs even when no table with this
        // name exists.
        Element t = getTable(name);
        if (t != null) spreadsheet.removeChild(t);

        // Benoemde bereiken en expressies die naar het verwijderde blad verwijzen opruimen
        String ref = quote(name) + ".";
        // A range or expression is removed when its address or expression text contains the quoted
        // name plus a dot anywhere, for example 'Blad'.$A$1:$B$2. descendants copies the live node
        // list first, so removals during the loop skip nothing.
        for (Element ne : descendants(spreadsheet, NS_TABLE, "named-range")) {
            if (ne.getAttributeNS(NS_TABLE, "cell-range-address").contains(ref)) {
                ne.getParentNode().removeChild(ne);
            }
        }
        for (Element ne : descendants(spreadsheet, NS_TABLE, "named-expression")) {
            if (ne.getAttributeNS(NS_TABLE, "expression").contains(ref)) {
                ne.getParentNode().removeChild(ne);
            }
        }
    }

    // ----------- Bescherming ---------------------------------------------

    /**
     * Zet bladbescherming met wachtwoord. {@code table:protection-key} wordt
     * de base64 van de SHA-256-hash van het wachtwoord in UTF-8.
     */
    void protect(Element table, String password) throws Exception {
        // The password is hashed with SHA-256 over its UTF-8 bytes and stored as base64. The
        // algorithm URI tells the reader which digest produced the key.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        String hash = Base64.getEncoder().encodeToString(
                digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        table.setAttributeNS(NS_TABLE, "table:protected", "true");
        table.setAttributeNS(NS_TABLE, "table:protection-key", hash);
        table.setAttributeNS(NS_TABLE, "table:protection-key-digest-algorithm",
                "http://www.w3.org/2000/09/xmldsig#sha256");
    }

    // ----------- Afdrukbereik / liggend ----------------------------------

    void setPrintRange(Element table, int startCol, int endCol, int startRow, int endRow) {
        // Converts zero-based indices to A1 notation with the quoted sheet name on both ends. For
        // example, (0, 3, 0, 9) on sheet Blad gives 'Blad'.A1:'Blad'.D10.
        String q = quote(table.getAttributeNS(NS_TABLE, "name"));
        table.setAttributeNS(NS_TABLE, "table:print-ranges",
                q + "." + colName(startCol) + (startRow + 1) + ":"
                  + q + "." + colName(endCol) + (endRow + 1));
    }

    /** Kloont de tabelopmaak naar een liggende pagina, geschaald naar één pagina breed en hoog. */
    void setLandscapeFitWidth(Element table) {
        // A table whose original style was already converted just takes the cached landscape
        // style, and no further styles are cloned.
        String tableStyle = table.getAttributeNS(NS_TABLE, "style-name");
        String cached = landscapeTableStyles.get(tableStyle);
        if (cached != null) {
            table.setAttributeNS(NS_TABLE, "table:style-name", cached);
            return;
        }
        // Follows table style, then master page, then page layout across content.xml and
        // styles.xml. If any link is missing the method returns and leaves the table unchanged.
        Element ta = findStyle(contentAutoStyles, tableStyle);
        Element master = ta == null ? null
                : findMasterPage(ta.getAttributeNS(NS_STYLE, "master-page-name"));
        Element layout = master == null ? null
                : findStyle(stylesAutoStyles, master.getAttributeNS(NS_STYLE, "page-layout-name"));
        if (layout == null) return;

        // The counter is incremented only once a layout is found, so returns without changes use
        // no number.
        String suffix = "IJSCO" + (++styleCounter);

        // Liggende paginalay-out (breedte en hoogte wisselen)
        Element newLayout = (Element) layout.cloneNode(true);
        newLayout.setAttributeNS(NS_STYLE, "style:name", "Mpm" + suffix);
        Element props = first(newLayout, NS_STYLE, "page-layout-properties");
        if (props != null) {
            String w = props.getAttributeNS(NS_FO, "page-width");
            String h = props.getAttributeNS(NS_FO, "page-height");
            // Width and height are swapped only when the layout is not already landscape and both
            // sizes are present. This avoids turning an existing landscape page back to portrait.
            if (!"landscape".equals(props.getAttributeNS(NS_STYLE, "print-orientation"))
                    && !w.isEmpty() && !h.isEmpty()) {
                props.setAttributeNS(NS_FO, "fo:page-width", h);
                props.setAttributeNS(NS_FO, "fo:page-height", w);
            }
            props.setAttributeNS(NS_STYLE, "style:print-orientation", "landscape");
            // scale-to and scale-to-pages are removed so that scale-to-X and scale-to-Y set to 1
            // are the only scaling, which fits the print to one page wide and one page high.
            props.removeAttributeNS(NS_STYLE, "scale-to");
            props.removeAttributeNS(NS_STYLE, "scale-to-pages");
            props.setAttributeNS(NS_STYLE, "style:scale-to-X", "1");
            props.setAttributeNS(NS_STYLE, "style:scale-to-Y", "1");
        }
        stylesAutoStyles.appendChild(newLayout);

        // Bijbehorende pagina-opmaak die naar de nieuwe lay-out verwijst
        Element newMaster = (Element) master.cloneNode(true);
        // The display-name is removed so the copy does not show under the same visible name as the
        // original page style.
        newMaster.setAttributeNS(NS_STYLE, "style:name", "PageStyle_" + suffix);
        newMaster.removeAttributeNS(NS_STYLE, "display-name");
        newMaster.setAttributeNS(NS_STYLE, "style:page-layout-name", "Mpm" + suffix);
        masterStyles.appendChild(newMaster);

        // Nieuwe tabelopmaak met de nieuwe pagina-opmaak; per oorspronkelijke opmaak hergebruikt.
        Element newTa = (Element) ta.cloneNode(true);
        // The cloned table style keeps all other properties of the original and only points to the
        // new master page.
        newTa.setAttributeNS(NS_STYLE, "style:name", "ta" + suffix);
        newTa.setAttributeNS(NS_STYLE, "style:master-page-name", "PageStyle_" + suffix);
        contentAutoStyles.appendChild(newTa);

        // Caching happens only after all three clones are appended, so a later table with the same
        // style reuses them.
        landscapeTableStyles.put(tableStyle, "ta" + suffix);
        table.setAttributeNS(NS_TABLE, "table:style-name", "ta" + suffix);
    }

    // ----------- Cellen --------------------------------------------------

    /** Retourneert de cel op (row, col); herhaalde rijen en cellen worden zo nodig gesplitst of aangevuld. */
    Element getCell(Element table, int row, int col) {
        // getRow first isolates or creates the row. Columns are then counted by summing the repeat
        // counts, with covered cells included.
        Element rowEl = getRow(table, row);
        int c = 0;
        for (Element cell : cellsOf(rowEl)) {
            int repeat = intAttr(cell, "number-columns-repeated");
            if (col < c + repeat) {
                return isolate(cell, col - c, repeat, "number-columns-repeated");
            }
            c += repeat;
        }
        // The position lies past the last cell, so plain cells are appended up to col. For
        // example, cells spanning 4 columns and col 5 append two cells, and the last one is
        // returned.
        Element cell = null;
        for (; c <= col; c++) {
            cell = content.createElementNS(NS_TABLE, "table:table-cell");
            rowEl.appendChild(cell);
        }
        return cell;
    }

    /**
     * Celopmaak op (row, col). Zonder eigen opmaak van de cel wordt de
     * standaard celopmaak van de kolom gebruikt.
     */
    String getCellStyle(Element table, int row, int col) {
        // getCell may split repeated cells or extend the row, even though only the style is read
        // here.
        Element cell = getCell(table, row, col);
        String style = cell.getAttributeNS(NS_TABLE, "style-name");
        if (!style.isEmpty()) return style;
        int c = 0;
        // Columns are counted in document order across column groups by summing repeat counts. For
        // example, columns repeated 2 and 3 cover indices 0 to 1 and 2 to 4.
        for (Element column : descendants(table, NS_TABLE, "table-column")) {
            c += intAttr(column, "number-columns-repeated");
            if (col < c) {
                return column.getAttributeNS(NS_TABLE, "default-cell-style-name");
            }
        }
        // Returns an empty string when col lies beyond every declared column.
        return "";
    }

    void setString(Element cell, String value) {
        // clearValue removes any old formula, value attributes and text paragraphs, so the cell
        // ends up with exactly one new paragraph.
        clearValue(cell);
        cell.setAttributeNS(NS_OFFICE, "office:value-type", "string");
        cell.setAttributeNS(NS_CALCEXT, "calcext:value-type", "string");
        Element p = content.createElementNS(NS_TEXT, "text:p");
        // A null value is stored as an empty string, and leading and trailing whitespace is
        // trimmed.
        p.setTextContent(value == null ? "" : value.trim());
        cell.appendChild(p);
    }

    void setNumber(Element cell, double value) {
        clearValue(cell);
        // Whole numbers are written without a fraction, so 3.0 becomes 3 and 2.5 stays 2.5. The
        // same text goes in office:value and in the displayed paragraph.
        String v = value == Math.rint(value)
                ? String.valueOf((long) value) : String.valueOf(value);
        cell.setAttributeNS(NS_OFFICE, "office:value-type", "float");
        cell.setAttributeNS(NS_OFFICE, "office:value", v);
        cell.setAttributeNS(NS_CALCEXT, "calcext:value-type", "float");
        Element p = content.createElementNS(NS_TEXT, "text:p");
        p.setTextContent(v);
        cell.appendChild(p);
    }

    void setFormula(Element cell, String formula) {
        clearValue(cell);
        // The formula is stored with the OpenFormula prefix and an equals sign. Callers pass it
        // without a leading =, for example SUM([.A1:.A3]). No cached value is written, so the
        // result is computed when the file is opened.
        cell.setAttributeNS(NS_TABLE, "table:formula", "of:=" + formula);
    }

    void setStyle(Element cell, String styleName) {
        // A null or empty name removes the cell's own style, so the column default applies again.
        if (styleName == null || styleName.isEmpty()) {
            cell.removeAttributeNS(NS_TABLE, "style-name");
        } else {
            cell.setAttributeNS(NS_TABLE, "table:style-name", styleName);
        }
    }

    /** Maakt een cel-opmaak met eenvoudige achtergrondkleur aan. */
    String addBackgroundStyle(String name, String hexColor) {
        // Adds a table-cell style derived from Default to the content automatic styles and returns
        // the given name unchanged. It does not check whether the name already exists.
        Element style = content.createElementNS(NS_STYLE, "style:style");
        style.setAttributeNS(NS_STYLE, "style:name", name);
        style.setAttributeNS(NS_STYLE, "style:family", "table-cell");
        style.setAttributeNS(NS_STYLE, "style:parent-style-name", "Default");
        Element props = content.createElementNS(NS_STYLE, "style:table-cell-properties");
        props.setAttributeNS(NS_FO, "fo:background-color", hexColor);
        style.appendChild(props);
        contentAutoStyles.appendChild(style);
        return name;
    }

    // ----------- Referenties ---------------------------------------------

    /** Absolute celverwijzing met bladnaam in formulenotatie, bijvoorbeeld {@code [$'Blad'.A1]}. */
    static String ref(String sheet, int row, int col) {
        // For example, sheet Blad with row 0 and col 2 gives [$'Blad'.C1].
        return "[" + "$" + quote(sheet) + "." + colName(col) + (row + 1) + "]";
    }

    /** Calc-kolomletter: 0 → A, 25 → Z, 26 → AA. */
    static String colName(int col) {
        // Bijective base 26: each step takes col % 26 as a letter, then continues with col / 26 -
        // 1. For example, 27 gives B, then 0 gives A, so AB, and 26 gives AA.
        StringBuilder sb = new StringBuilder();
        for (; col >= 0; col = col / 26 - 1) {
            sb.insert(0, (char) ('A' + col % 26));
        }
        return sb.toString();
    }

    static String quote(String sheetName) {
        // Doubles embedded single quotes and wraps the name in quotes, so it's becomes 'it''s'.
        return "'" + sheetName.replace("'", "''") + "'";
    }

    // ----------- Opslaan -------------------------------------------------

    void save(File file) throws Exception {
        // Opgeslagen formuleresultaten verwijderen zodat ze bij het openen
        // opnieuw berekend worden.
        for (Element cell : descendants(spreadsheet, NS_TABLE, "table-cell")) {
            // clearCachedResult also drops value-type and text, leaving only the formula and the
            // style on these cells.
            if (cell.hasAttributeNS(NS_TABLE, "formula")) clearCachedResult(cell);
        }
        if (meta != null) {
            // Generator in de metadata overschrijven
            for (Element g : descendants(meta.getDocumentElement(), NS_META, "generator")) {
                g.setTextContent("IJSCO_UI");
            }
            // Each generator element in meta.xml gets a fixed text before meta.xml is serialized
            // back into the entry map.
            entries.put("meta.xml", serialize(meta));
        }
        // The trees are serialized only now, so every edit made since construction goes into the
        // saved bytes.
        entries.put("content.xml", serialize(content));
        entries.put("styles.xml", serialize(styles));
        // De miniatuur past niet meer bij de inhoud; hij vervalt samen met
        // zijn verwijzing in het manifest.
        entries.remove("Thumbnails/thumbnail.png");
        if (entries.containsKey("META-INF/manifest.xml")) {
            String manifest = new String(entries.get("META-INF/manifest.xml"), StandardCharsets.UTF_8);
            // Removes only a self-closing file-entry whose full-path is exactly the thumbnail
            // path, leaving the rest of the manifest text as it was.
            manifest = manifest.replaceAll(
                    "<manifest:file-entry[^>]*manifest:full-path=\"Thumbnails/thumbnail.png\"[^>]*/>", "");
            entries.put("META-INF/manifest.xml", manifest.getBytes(StandardCharsets.UTF_8));
        }

        // Any existing file at this path is overwritten by the new ZIP.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // 'mimetype' als eerste entry, ongecomprimeerd.
            byte[] mimetype = entries.getOrDefault("mimetype",
                    "application/vnd.oasis.opendocument.spreadsheet".getBytes(StandardCharsets.US_ASCII));
            ZipEntry me = new ZipEntry("mimetype");
            // A STORED entry written through ZipOutputStream needs its size and CRC before
            // writing. The ODF package rules need mimetype as the first, uncompressed entry.
            me.setMethod(ZipEntry.STORED);
            me.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            me.setCrc(crc.getValue());
            out.putNextEntry(me);
            out.write(mimetype);
            out.closeEntry();

            // mimetype was already written above, so it is skipped here. The other entries use the
            // default compressed method.
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                if (e.getKey().equals("mimetype")) continue;
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
                out.closeEntry();
            }
        }
    }

    // ----------- Interne hulpmiddelen ------------------------------------

    private Element getRow(Element table, int row) {
        // Rows are counted through the same nested row containers as rowsOf, adding up
        // number-rows-repeated.
        int r = 0;
        Element last = null;
        for (Element rowEl : rowsOf(table)) {
            int repeat = intAttr(rowEl, "number-rows-repeated");
            if (row < r + repeat) {
                return isolate(rowEl, row - r, repeat, "number-rows-repeated");
            }
            r += repeat;
            last = rowEl;
        }
        // New rows go into the same container as the last existing row, for example a row group,
        // or straight into the table when it has no rows.
        Node parent = last != null ? last.getParentNode() : table;
        Element rowEl = null;
        for (; r <= row; r++) {
            rowEl = content.createElementNS(NS_TABLE, "table:table-row");
            // Nieuwe rij met één standaardcel die over alle kolommen herhaald wordt.
            Element cell = content.createElementNS(NS_TABLE, "table:table-cell");
            cell.setAttributeNS(NS_TABLE, "table:style-name", "Default");
            // The filler cell spans MAX_COLS columns with the Default style. getCell later splits
            // it at the column it needs.
            cell.setAttributeNS(NS_TABLE, "table:number-columns-repeated", String.valueOf(MAX_COLS));
            rowEl.appendChild(cell);
            parent.appendChild(rowEl);
        }
        return rowEl;
    }

    /** Splitst een herhaalde rij/cel zodat offset een eigen ongeherhaald element wordt. */
    private Element isolate(Element el, int offset, int repeat, String repeatAttr) {
        // An element that is not repeated is returned as is. Otherwise it is split into up to
        // three siblings: before, the element itself with no repeat attribute, and after.
        if (repeat == 1) return el;
        Node parent = el.getParentNode();
        el.removeAttributeNS(NS_TABLE, repeatAttr);
        if (offset > 0) {
            Element before = (Element) el.cloneNode(true);
            if (offset > 1) {
                before.setAttributeNS(NS_TABLE, "table:" + repeatAttr, String.valueOf(offset));
            }
            parent.insertBefore(before, el);
        }
        // For example, repeat 5 and offset 2 give a clone repeated 2 before and a clone repeated 2
        // after. A count of 1 is left implicit by omitting the attribute.
        int remaining = repeat - offset - 1;
        if (remaining > 0) {
            Element after = (Element) el.cloneNode(true);
            if (remaining > 1) {
                after.setAttributeNS(NS_TABLE, "table:" + repeatAttr, String.valueOf(remaining));
            }
            // Inserting before the next sibling places the remainder directly after el, even when
            // el is the last child.
            parent.insertBefore(after, el.getNextSibling());
        }
        return el;
    }

    private void clearValue(Element cell) {
        // The content check runs before anything is removed. Otherwise a cell that had a value
        // would also be treated as empty and get the Default style.
        boolean hasContent = cell.hasAttributeNS(NS_TABLE, "formula")
                || cell.hasAttributeNS(NS_OFFICE, "value-type");
        // Een lege cel zonder eigen opmaak krijgt de standaardopmaak.
        if (!hasContent && !cell.hasAttributeNS(NS_TABLE, "style-name")) {
            cell.setAttributeNS(NS_TABLE, "table:style-name", "Default");
        }
        // Removing the formula and the cached results turns the cell into an empty cell that keeps
        // its style.
        cell.removeAttributeNS(NS_TABLE, "formula");
        clearCachedResult(cell);
    }

    private void clearCachedResult(Element cell) {
        // Removes every office value attribute a cell can carry, so no stale result stays next to
        // a new value or formula.
        for (String a : new String[]{"value", "string-value", "boolean-value",
                "date-value", "time-value", "value-type", "currency"}) {
            cell.removeAttributeNS(NS_OFFICE, a);
        }
        cell.removeAttributeNS(NS_CALCEXT, "value-type");
        // children returns a copy, so the paragraphs can be removed safely during the loop.
        for (Element p : children(cell, NS_TEXT, "p")) {
            cell.removeChild(p);
        }
    }

    /** Vervangt een bladnaam-prefix in alle attributen van het element en zijn afstammelingen. */
    private void renameSheetRefs(Element el, String from, String to) {
        // Replaces every occurrence of the prefix in each attribute value, then recurses into
        // child elements only, so text content is never changed.
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (a.getValue().contains(from)) {
                a.setValue(a.getValue().replace(from, to));
            }
        }
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) renameSheetRefs((Element) n, from, to);
        }
    }

    private List<Element> rowsOf(Element table) {
        // Flattens the table's rows in document order, so a row index counts rows inside groups
        // and header sections too.
        List<Element> rows = new ArrayList<>();
        collectRows(table, rows);
        return rows;
    }

    private void collectRows(Element parent, List<Element> rows) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only table-namespace elements are looked at. Any other child, such as a column or
            // shapes, is skipped without descending.
            if (!(n instanceof Element) || !NS_TABLE.equals(n.getNamespaceURI())) continue;
            String name = n.getLocalName();
            if (name.equals("table-row")) {
                rows.add((Element) n);
            } else if (name.equals("table-row-group")
                    || name.equals("table-header-rows") || name.equals("table-rows")) {
                collectRows((Element) n, rows);
            }
        }
    }

    private List<Element> cellsOf(Element row) {
        List<Element> cells = new ArrayList<>();
        for (Node n = row.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Covered cells are included so the hidden positions of merged regions still count as
            // columns.
            if (n instanceof Element && NS_TABLE.equals(n.getNamespaceURI())
                    && (n.getLocalName().equals("table-cell")
                        || n.getLocalName().equals("covered-table-cell"))) {
                cells.add((Element) n);
            }
        }
        return cells;
    }

    private Element findStyle(Element container, String name) {
        // Matches any direct child whose style:name equals name, whatever its element type. Page
        // layouts, master pages and styles all use this attribute.
        for (Node n = container.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getAttributeNS(NS_STYLE, "name"))) {
                return (Element) n;
            }
        }
        return null;
    }

    private Element findMasterPage(String name) {
        // Master pages are named through style:name as well, so the same lookup serves.
        return findStyle(masterStyles, name);
    }

    private static int intAttr(Element el, String attr) {
        String v = el.getAttributeNS(NS_TABLE, attr);
        // A missing attribute counts as 1, which is the implied ODF repeat count. A non-numeric
        // value makes Integer.parseInt throw.
        return v.isEmpty() ? 1 : Integer.parseInt(v);
    }

    private static Element first(Element parent, String ns, String local) {
        // Searches direct children only, so elements nested deeper are not found.
        List<Element> l = children(parent, ns, local);
        return l.isEmpty() ? null : l.get(0);
    }

    private static List<Element> children(Element parent, String ns, String local) {
        List<Element> result = new ArrayList<>();
        // Matches on namespace URI and local name, which requires the namespace-aware parsing that
        // parse sets up.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ns.equals(n.getNamespaceURI()) && local.equals(n.getLocalName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static List<Element> descendants(Element parent, String ns, String local) {
        // getElementsByTagNameNS returns a live list. Copying it first lets callers remove nodes
        // while looping.
        NodeList nl = parent.getElementsByTagNameNS(ns, local);
        List<Element> result = new ArrayList<>(nl.getLength());
        for (int i = 0; i < nl.getLength(); i++) result.add((Element) nl.item(i));
        return result;
    }

    private Document parse(String entry) throws Exception {
        byte[] data = entries.get(entry);
        if (data == null) throw new IOException("Ontbrekend onderdeel in ODS bestand: " + entry);
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for every getNamespaceURI, getLocalName and getAttributeNS
        // call in this class.
        f.setNamespaceAware(true);
        // With this feature set, a document containing a DOCTYPE declaration fails to parse
        // instead of being processed.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    private static byte[] serialize(Document doc) throws Exception {
        // A new Transformer per call writes UTF-8 without added indentation, so no whitespace text
        // nodes are added between elements.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.setOutputProperty(OutputKeys.INDENT, "no");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        t.transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }
}
