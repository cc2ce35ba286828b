/*
 * Builds image URLs from templates and hands them to Glide, which either draws them into an
 * ImageView or delivers a sized bitmap to an ImageLoadedObserver. Each template has its {width}
 * and {height} tokens replaced with the ImageConfiguration size, and its spaces turned into %20.
 * The per-type loaders fetch or build such a URL and then go through the five-argument loadImage
 * into the six-argument one. That method adds request headers, crop, placeholder and optional
 * circle or blur transformations before starting the load. It reads the configuration even when
 * the URL is null, so its callers must pass one.
 */
package com.s2c.android.bitmaploader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.User;
import com.dalrodor.teldetra.android.model.robbocon.AlbumInfo;
import com.dalrodor.teldetra.android.model.robbocon.ArtistInfo;
import com.dalrodor.teldetra.android.model.robbocon.CategoryInfo;
import com.dalrodor.teldetra.android.model.robbocon.Content;

import java.util.HashMap;
import java.util.Iterator;

import net.cysalix.android.common.view.CTApplication;

public class ImageLoaderManager {

    /**
     * Loads the URL as a Bitmap with no view involved and hands it, with the caller's key, to the
     * observer; a null URL starts nothing.
     */
    public static void downloadBitmap(Context context, String itemImgUrl, ImageConfiguration config,
                                      final ImageLoadedObserver imageLoadedObserver, final Object key) {

        if (itemImgUrl != null) {

            // Example: with width 300 and height 200, "img/{width}x{height}/a b.jpg" becomes
            // "img/300x200/a%20b.jpg"; a template without the tokens only has its spaces replaced.
            itemImgUrl = itemImgUrl.replace("{width}", "" + config.getWidth());
            itemImgUrl = itemImgUrl.replace("{height}", "" + config.getHeight());
            itemImgUrl = itemImgUrl.replaceAll(" ", "%20");

            DrawableTypeRequest<String> dtr = Glide.with(context).load(itemImgUrl);

            // Decoded as a bitmap (an animated image gives its first frame), blurred as a bitmap.
            BitmapTypeRequest<String> btr = dtr.asBitmap();
            // The blur is added to the bitmap request, so it is applied to the decoded bitmap
            // before it reaches the target.
            if (config.isBlurred()) {
                btr.transform(new BlurTransformationGlide(context));
            }

            // The target's width and height set the decode size, and into() starts the request;
            // only onResourceReady is overridden, so the observer hears nothing when a load fails.
            btr.into(new SimpleTarget<Bitmap>(config.getWidth(), config.getHeight()) {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                    // The observer is optional, and the key is passed back untouched so the caller
                    // can match each bitmap to the load that produced it.
                    if (imageLoadedObserver != null) {
                        imageLoadedObserver.onImageBitmapLoaded(bitmap, key);
                    }
                }
            });
        }
    }

    /**
     * Same as the six-argument form, with no request listener.
     */
    public static void loadImage(Context context, String itemImgUrl,
                                 ImageView imageView, ImageConfiguration config, boolean setImgAsBg) {
        loadImage(context, itemImgUrl, imageView, config, setImgAsBg, null);
    }


    @SuppressWarnings("unchecked")
    public static void loadImage(Context context, String itemImgUrl,
                                 ImageView imageView, ImageConfiguration config, boolean setImgAsBg, RequestListener<GlideUrl, GlideDrawable> requestListener) {

        // Stays null when there is no URL, and Glide is then still called with a null model, so
        // the view shows only the placeholder.
        GlideUrl glideUrl = null;
        if (itemImgUrl != null) {

            itemImgUrl = itemImgUrl.replace("{width}", "" + config.getWidth());
            itemImgUrl = itemImgUrl.replace("{height}", "" + config.getHeight());
            itemImgUrl = itemImgUrl.replaceAll(" ", "%20");

            // Copies every entry of the map from Consts into Glide's LazyHeaders, so each image
            // request carries those control-field headers.
            LazyHeaders.Builder headersBuilder = new LazyHeaders.Builder();
            HashMap<String, String> headers = Consts.addControlFieldHeaders(null);
            Iterator<String> keys = headers.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                headersBuilder.addHeader(key, headers.get(key));
            }

            glideUrl = new GlideUrl(itemImgUrl, headersBuilder.build());
        }

        // centerCrop together with override fixes the loaded size at the configured width and
        // height.
        DrawableRequestBuilder<GlideUrl> rb = Glide.with(context).load(glideUrl).centerCrop().override(config.getWidth(), config.getHeight());
        // A ready-made loading bitmap from the configuration takes priority over the placeholder
        // resource ID.
        if (config.getLoadingBitmap() != null) {
            rb.placeholder(new BitmapDrawable(config.getLoadingBitmap()));
        } else {
            rb.placeholder(config.getPlaceHolderResID());
        }

        // Circle and blur transformations both draw on Glide's shared bitmap pool for their output
        // bitmaps.
        if (config.isCircled()) {
            rb.bitmapTransform(new CropCircleTransformation(Glide.get(context).getBitmapPool()));
        }
        if (config.isBlurred()) {
            rb.bitmapTransform(new BlurTransformation(context, Glide.get(context).getBitmapPool()));
        }
        // The listener may be null, as it is when the five-argument overload is used.
        rb.listener(requestListener);
        // Glide starts the request only in into(), so with no ImageView the request is built but
        // nothing is loaded.
        if (imageView != null) {
            rb.into(imageView);
        }
    }

    public static void loadArtistImage(ArtistInfo artInfo, ImageView imageView, ImageConfiguration config) {
        String itemImgUrl = artInfo.getImage();
        // The template is filled here and again in loadImage; the second pass finds no tokens or
        // spaces left, so the URL is unchanged.
        if (itemImgUrl != null) {
            itemImgUrl = itemImgUrl.replace("{width}", "" + config.getWidth());
            itemImgUrl = itemImgUrl.replace("{height}", "" + config.getHeight());
            itemImgUrl = itemImgUrl.replaceAll(" ", "%20");
        }
        loadImage(CTApplication.getContext(), itemImgUrl, imageView, config, false);
    }

    /**
     * Returns the filled album image URL, or null when the album has no image.
     */
    public static String getAlbumCoverURL(AlbumInfo album, ImageConfiguration config) {
        String itemImgUrl = album.getAlbumImage();
        if (itemImgUrl != null) {
            itemImgUrl = itemImgUrl.replace("{width}", "" + config.getWidth());
            itemImgUrl = itemImgUrl.replace("{height}", "" + config.getHeight());
            itemImgUrl = itemImgUrl.replaceAll(" ", "%20");
        }
        return itemImgUrl;
    }

    public static void loadAlbumCover(AlbumInfo album, ImageView imageView, ImageConfiguration config) {
        String itemImgUrl = getAlbumCoverURL(album, config);
        loadImage(CTApplication.getContext(), itemImgUrl, imageView, config, false);
    }

    /**
     * Uses the channel's image URL, filled the same way as the artist image.
     */
    public static void loadRadioImage(CategoryInfo radioChannel, ImageView imageView, ImageConfiguration config) {
        String itemImgUrl = radioChannel.getImageUrl();
        if (itemImgUrl != null) {
            itemImgUrl = itemImgUrl.replace("{width}", "" + config.getWidth());
            itemImgUrl = itemImgUrl.replace("{height}", "" + config.getHeight());
            itemImgUrl = itemImgUrl.replaceAll(" ", "%20");
        }
        loadImage(CTApplication.getContext(), itemImgUrl, imageView, config, false);
    }

    /**
     * Uses the content's preview URL as the image source.
     */
    public static void loadSongPreviewImage(Content content, ImageView imageView, ImageConfiguration config) {
        String itemImgUrl = content.getPreviewUrl();
        if (itemImgUrl != null) {
            itemImgUrl = itemImgUrl.replace("{width}", "" + config.getWidth());
            itemImgUrl = itemImgUrl.replace("{height}", "" + config.getHeight());
            itemImgUrl = itemImgUrl.replaceAll(" ", "%20");
        }
        loadImage(CTApplication.getContext(), itemImgUrl, imageView, config, false);
    }

    public static void loadUserImage(User userProfile, ImageView imageView, ImageConfiguration config) {
        String itemImgUrl = null;
        // Only a non-null profile with a non-empty photo hash yields a URL; otherwise loadImage
        // gets null and the view shows the placeholder.
        if (userProfile != null && userProfile.getPhotoHash() != null && userProfile.getPhotoHash().length() > 0) {
            // The photo hash fills the {hash} token of the resize URL before the size tokens are
            // replaced.
            itemImgUrl = "http://api.musicapp.example/web/api/file/resize/{hash}?reszieMode=ASPECT_FIT&targetWidth={width}&targetHeight={height}"
                    .replace("{hash}", userProfile.getPhotoHash());
            itemImgUrl = itemImgUrl.replace("{width}", "" + config.getWidth());
            itemImgUrl = itemImgUrl.replace("{height}", "" + config.getHeight());
            itemImgUrl = itemImgUrl.replaceAll(" ", "%20");
        }
        loadImage(CTApplication.getContext(), itemImgUrl, imageView, config, false);
    }

    public static void loadAdImage(String photoCheckSum, ImageView imageView, ImageConfiguration config) {
        String itemImgUrl = null;
        // A null or empty checksum leaves the URL null; otherwise the checksum fills {hash}
        // exactly as the user photo hash does.
        if (photoCheckSum != null && photoCheckSum.length() > 0) {
            itemImgUrl = "http://api.musicapp.example/web/api/file/resize/{hash}?reszieMode=ASPECT_FIT&targetWidth={width}&targetHeight={height}"
                    .replace("{hash}", photoCheckSum);
            itemImgUrl = itemImgUrl.replace("{width}", "" + config.getWidth());
            itemImgUrl = itemImgUrl.replace("{height}", "" + config.getHeight());
            itemImgUrl = itemImgUrl.replaceAll(" ", "%20");
        }
        loadImage(CTApplication.getContext(), itemImgUrl, imageView, config, false);
    }

    public static String getBannerImageUrl(String image, ImageConfiguration config) {
        String itemImgUrl = null;
        // Rejects both null and the literal text "null", which would otherwise be placed into the
        // URL as a hash.
        if (image != null && !image.equals("null")) {
            itemImgUrl = "http://api.musicapp.example/web/api/file/resize/{hash}?reszieMode=ASPECT_FIT&targetWidth={width}&targetHeight={height}"
                    .replace("{hash}", image);
            // Without a configuration the {width} and {height} tokens stay literally in the
            // returned URL.
            if(config != null) {
                itemImgUrl = itemImgUrl.replace("{width}", "" + config.getWidth());
                itemImgUrl = itemImgUrl.replace("{height}", "" + config.getHeight());
            }
            itemImgUrl = itemImgUrl.replaceAll(" ", "%20");
        }
        return itemImgUrl;
    }

    /**
     * The string given is the hash value for the resize URL, not a full URL; getBannerImageUrl
     * expands it before loading.
     */
    public static void loadBannerImage(ImageView imageView, Context context, String itemImgUrl, ImageConfiguration config) {
        if (itemImgUrl != null) {
            itemImgUrl = getBannerImageUrl(itemImgUrl, config);
        }
        loadImage(CTApplication.getContext(), itemImgUrl, imageView, config, true);
    }


}
