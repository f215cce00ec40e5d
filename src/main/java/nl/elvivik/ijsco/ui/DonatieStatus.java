/*
 * Holds a donation badge's raw fields and derives display values from them: whether the badge
 * still counts as active, whether the local copy is more than seven days old, a Dutch label, an
 * emoji, a scaled image and a one-line description. isActive and getDescription both parse
 * badgeExpiresAt as an ISO-8601 instant, and isStale parses badgeLastUpdated the same way. Only
 * the tier ids supporter, friend, patron and founder produce a label, icon or image; any other
 * tier gives empty text or null.
 */
package nl.elvivik.ijsco.ui;

import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public class DonatieStatus {
    /**
     * Tier id; null means no donation is known, and every tier-based method checks for it first.
     */
    public String badgeTier;
    public String badgeType;
    public double badgeAmount;
    /**
     * ISO-8601 instant text, read only when badgeType is one-time.
     */
    public String badgeExpiresAt;
    public boolean badgeActive;
    public boolean badgeCrown;
    /**
     * ISO-8601 instant of the last successful fetch; null or unparseable text makes isStale report
     * true.
     */
    public String badgeLastUpdated;

    /**
     * A badge with badgeActive false is never active. A one-time badge with an expiry is active
     * only while now is before that instant. Recurring badges, badges without an expiry and badges
     * whose expiry fails to parse all count as active.
     */
    public boolean isActive() {
        if (!badgeActive) return false;
        if ("one-time".equals(badgeType) && badgeExpiresAt != null) {
            try {
                Instant expiry = Instant.parse(badgeExpiresAt);
                return Instant.now().isBefore(expiry);
            } catch (Exception e) {
                return true;
            }
        }
        return true;
    }

    /**
     * Stale when the timestamp is missing, unparseable or older than seven days; e.g. an update
     * six days ago gives false, eight days ago gives true.
     */
    public boolean isStale() {
        if (badgeLastUpdated == null) return true;
        try {
            Instant lastUpdated = Instant.parse(badgeLastUpdated);
            return Instant.now().isAfter(lastUpdated.plus(7, ChronoUnit.DAYS));
        } catch (Exception e) {
            return true;
        }
    }

    public String getTierLabel() {
        if (badgeTier == null) return "";
        switch (badgeTier) {
            case "supporter": return "Supporter";
            case "friend": return "Vriend";
            case "patron": return "Patroon";
            case "founder": return "Oprichter";
            default: return "";
        }
    }

    public String getTierIcon() {
        if (badgeTier == null) return "";
        switch (badgeTier) {
            case "supporter": return "🥉";
            case "friend": return "🥈";
            case "patron": return "🥇";
            case "founder": return "💎";
            default: return "";
        }
    }

    /**
     * Loads /res/badges/badge_<tier>.png from the classpath and redraws it into a size-by-size
     * ARGB image using bicubic, quality and antialiasing hints, so a non-square source is
     * stretched to a square. Returns null for a null or unknown tier, a missing resource or a read
     * error.
     */
    public javax.swing.ImageIcon getTierImageIcon(int size) {
        if (badgeTier == null) return null;
        switch (badgeTier) {
            case "supporter":
            case "friend":
            case "patron":
            case "founder":
                try (java.io.InputStream in = DonatieStatus.class.getResourceAsStream("/res/badges/badge_" + badgeTier + ".png")) {
                    if (in == null) return null;
                    java.awt.image.BufferedImage source = javax.imageio.ImageIO.read(in);
                    java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB);
                    java.awt.Graphics2D g2d = image.createGraphics();
                    g2d.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    g2d.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY);
                    g2d.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
                    g2d.drawImage(source, 0, 0, size, size, null);
                    g2d.dispose();
                    return new javax.swing.ImageIcon(image);
                } catch (java.io.IOException e) {
                    return null;
                }
            default: return null;
        }
    }

    /**
     * Builds icon, space and label, an optional crown, then either an unpadded day/month/year
     * expiry in the system time zone or a recurring marker. An unknown tier still yields a leading
     * space from the empty icon and label.
     */
    public String getDescription() {
        if (badgeTier == null) return "Nog geen donatie gedaan";

        StringBuilder sb = new StringBuilder();
        sb.append(getTierIcon()).append(" ").append(getTierLabel());

        if (badgeCrown) {
            sb.append(" 👑");
        }

        if ("one-time".equals(badgeType) && badgeExpiresAt != null) {
            try {
                Instant expiry = Instant.parse(badgeExpiresAt);
                LocalDate expiryDate = expiry.atZone(java.time.ZoneId.systemDefault()).toLocalDate();
                sb.append(" (tot ").append(expiryDate.getDayOfMonth()).append("/")
                  .append(expiryDate.getMonthValue()).append("/")
                  .append(expiryDate.getYear()).append(")");
            } catch (Exception e) {
                // Fallback if parsing fails
            }
        } else if ("recurring".equals(badgeType)) {
            sb.append(" (terugkerend)");
        }

        return sb.toString();
    }
}
