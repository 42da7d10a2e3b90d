/*
 * Holds an image's renditions and original size; getBestFitUrl walks the renditions from smallest
 * to largest, and getUrl asks it for the largest available.
 */
package flipboard.model;

public class Image {
    String smallURL, mediumURL, largeURL, originalURL, xlargeURL, attribution;
    int original_width, original_height;

    public Image(String smallURL, String mediumURL, String largeURL, String originalURL, String xlargeURL, String attribution,
                 int width, int height, String color, String dominantColors, String focus, boolean canCache) {
        this.smallURL = smallURL;
        this.mediumURL = mediumURL;
        this.largeURL = largeURL;
        this.originalURL = originalURL;
        this.xlargeURL = xlargeURL;
        this.attribution = attribution;
        original_width = width;
        original_height = height;
    }

    public String getUrl() {
        // No rendition reaches Integer.MAX_VALUE, so the loop runs through and returns the last
        // non-null URL: the original, else xlarge, and so on down.
        return getBestFitUrl(Integer.MAX_VALUE, 0);
    }

    /** The smallest rendition (small 240 px, then 480, 960, 1920, original) covering the larger side asked. */
    public String getBestFitUrl(int w, int h) {
        String[] urls = {smallURL, mediumURL, largeURL, xlargeURL, originalURL};
        String best = null;
        for (int i = 0; i < urls.length; i++) {
            if (urls[i] == null) continue;
            best = urls[i];
            // Index i stands for 240 << i px and original, at index 4, is never sized; for
            // 500x300, small and medium fall short and large (960) is returned, or xlarge if large
            // is missing. If none is big enough the largest present is returned, and null if all
            // are null.
            if (i < 4 && 240 << i >= Math.max(w, h)) break;
        }
        return best;
    }
}
