/*
 * Shows a set of NFC instruction animations, chosen by document type, as pages with back and next
 * buttons and a row of progress dots. setData builds the animation views, the dots and a ViewPager
 * adapter, then calls setPosition. setPosition is the one place that wraps the shared position
 * field, moves the pager, shows the current animation, hides the others and selects the matching
 * dot. Swipes arrive through onPageSelected and button clicks through onClick, and both lead into
 * setPosition. onDetachedFromWindow drops the listeners, the adapter and the animations, so
 * setData has to run again before the carousel shows anything.
 */
package com.pelmelin.nfc.components;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.ResourcesConfiguration;
import com.pelmelin.core.viewmodels.NFCAnimationViewData;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.animations.NfcInstructionView;
import com.pelmelin.nfc.animations.DocumentInstruction;
import com.pelmelin.nfc.animations.LastPageInstruction;
import com.pelmelin.nfc.animations.PhotoPageInstruction;
import com.pelmelin.nfc.animations.PassportCoverAnimation;
import com.pelmelin.nfc.animations.DocumentPhoneAnimation;
import com.pelmelin.nfc.animations.SlideDocumentAnimation;

import java.util.ArrayList;
import java.util.List;

import nl.galtatia.nfclocation.DocNFCLocation;

/**
 * A component holding a collection of instruction animations for the NFC scan process. The
 * animations can be browsed using the next and back buttons.
 */
public class InstructionCarousel
        extends RelativeLayout
        implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Page order follows list order, and the adapter hands out these same view instances instead
     * of creating new ones.
     */
    private final List<NfcInstructionView> animations = new ArrayList<>();

    private LinearLayout progressIndicators;
    private ImageButton backButton;
    private ImageButton nextButton;
    protected ViewPager pager;

    /**
     * Index of the current page. It is not reset by setData, so new data opens at the same index,
     * or is wrapped if that index is now out of range.
     */
    private int position = 0;

    // region Constructors

    public InstructionCarousel(Context context) {
        super(context);
        init();
    }

    public InstructionCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InstructionCarousel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // endregion Constructors

    // region Public API

    public void setData(NFCAnimationViewData data) {

        animations.clear();
        animations.addAll(createAnimations(data));

        // The buttons appear only when there are at least two pages to move between.
        if (getSize() >= 2) {
            backButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }

        progressIndicators.removeAllViews();
        if (getSize() > 1) {
            // The resource dimensions are converted to whole pixels.
            int cellSize = Math.round(getResources().getDimension(R.dimen.readid_carousel_progress_indicator_size));
            int margin = Math.round(getResources().getDimension(R.dimen.readid_margin));

            ResourcesConfiguration config = ReadIDData.getResourcesConfiguration();

            for (int i = 0; i < getSize(); i++) {
                View view = new View(getContext());
                view.setBackgroundResource(R.drawable.readid_instruction_carousel_progress);
                // The tint is a color state list, so updateIndicators only has to toggle a dot's
                // selected state to recolor it.
                view.setBackgroundTintList(config.getCarouselProgressColorState(getContext()));

                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(cellSize, cellSize);
                view.setLayoutParams(params);
                progressIndicators.addView(view);

                // addView may replace the params with the LinearLayout's own type, so the margin
                // is set on the params read back from the view. Only dots after the first get a
                // start margin: three dots get two gaps and no space before the first.
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                if (i > 0) {
                    marginParams.setMarginStart(margin);
                }
            }
        }

        // Init the ViewPager with its adapter. The page listener is added again, as
        // onDetachedFromWindow clears it.
        pager.removeOnPageChangeListener(this);
        pager.addOnPageChangeListener(this);
        // instantiateItem attaches the prebuilt animation at that index, and destroyItem detaches
        // it again. Because the returned object is the view itself, isViewFromObject is an
        // identity check.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View)object);
            }

            @Override
            public int getCount() {
                return getSize();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                NfcInstructionView view = animations.get(position);
                container.addView(view);
                return view;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
        // Keeps every page attached. With 5 pages the limit is 4, so no animation is destroyed and
        // re-added while swiping. For a single page the limit is 0, which ViewPager raises to its
        // default.
        pager.setOffscreenPageLimit(getSize()-1);
        setPosition(this.position); // trigger pager and animations
    }

    public int getSize() {
        return animations.size();
    }

    // endregion Public API

    // region ButtonClicked

    @Override
    public void onClick(View view) {
        // The buttons are matched by identity. Moving past either end wraps around in setPosition.
        if(view == backButton) {
            setPosition(this.position - 1);
        } else if(view == nextButton) {
            setPosition(this.position + 1);
        }
    }

    // endregion ButtonClicked

    // region Animations

    /**
     * Create a new set of animations with texts corresponding with the provided document type.
     */
    private List<NfcInstructionView> createAnimations(NFCAnimationViewData data) {

        List<NfcInstructionView> result = new ArrayList<>();

        Context context = getContext();
        // Page counts are 2 for a driver's license and 3 for an ID card. Any other type gets 5
        // pages, or 6 when the NFC location is anything other than PASSPORT_INNER_BACK_MIDDLE.
        switch (data.getInternalDocumentType()) {
            case DRIVERS_LICENSE:
                result.add(new DocumentPhoneAnimation(context));
                result.add(new SlideDocumentAnimation(context));
                break;
            case ID_CARD:
                result.add(new DocumentPhoneAnimation(context));
                result.add(new SlideDocumentAnimation(context));
                result.add(new DocumentInstruction(context));
                break;
            default:
                result.add(new DocumentPhoneAnimation(context));
                result.add(new SlideDocumentAnimation(context));
                result.add(new PassportCoverAnimation(context));
                result.add(new DocumentInstruction(context));
                result.add(new PhotoPageInstruction(context));
                if(data.getDocNFCLocation() != DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
                    result.add(new LastPageInstruction(context));
                }
                break;
        }
        // Every view receives the same data once, right after all the views are built.
        for (NfcInstructionView view : result) {
            view.updateWithData(data);
        }

        return result;
    }

    private void updateAnimations() {
        for (int i = 0; i < this.getSize(); i++) {
            NfcInstructionView animationHolder = this.animations.get(i);
            // Only the view at the current position is shown; every other view is hidden, so at
            // most one animation plays at a time.
            if (i != this.position) {
                animationHolder.hideInstruction();
            } else {
                animationHolder.showInstruction();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        // When setPosition moves the pager, this callback fires with the index that is already
        // stored, and the check stops it from repeating the whole update.
        if(this.position != position) {
            this.position = position;
            setPosition(this.position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    // endregion Animations

    public void setPosition(int position) {
        // With 4 pages, going back from 0 gives 3 and going forward from 3 gives 0. Any negative
        // value maps to the last page and any value at or past the size maps to 0, so 7 also gives
        // 0. With no pages the position becomes 0.
        wrapPosition(position);

        // The pager moves first, and then the animations and dots follow the same wrapped index.
        updatePagerItem();

        updateAnimations();
        updateIndicators();
    }

    private void wrapPosition(int position) {
        if(position < 0) {
            this.position = getSize() - 1;
        } else if(position >= getSize()) {
            this.position = 0;
        } else {
            this.position = position;
        }
    }

    // region Indicators

    private void updateIndicators() {
        if(this.progressIndicators != null) {
            for (int i = 0; i < this.progressIndicators.getChildCount(); i++) {
                View child = this.progressIndicators.getChildAt(i);
                if (child != null) {
                    child.setSelected(i == this.position);
                }
            }
        }
    }

    // endregion Indicators

    // region ViewPager

    private void updatePagerItem() {
        if(pager != null) {
            // Skips the update when there are no pages, as happens after detaching.
            if (getSize() > this.position) {
                pager.setCurrentItem(this.position);
            }
        }
    }

    // endregion

    @Override
    public void setVisibility(int visibility) {
        // After the base visibility change, only the current animation is started or stopped to
        // match. The size check covers an empty list.
        super.setVisibility(visibility);

        if (getSize() > this.position) {
            NfcInstructionView animation = this.animations.get(this.position);
            if (animation != null) {
                if (visibility == View.VISIBLE) {
                    animation.showInstruction();
                } else {
                    animation.hideInstruction();
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (this.pager != null) {
            // This removes every page listener, which is why setData registers the carousel again.
            this.pager.clearOnPageChangeListeners();
            // Clearing the adapter lets the pager remove its page views before the list is
            // emptied.
            this.pager.setAdapter(null);
        }

        this.animations.clear();
    }

    // region Layout

    private void init() {

        Context context = getContext();
        // Without a context nothing is inflated and the child view fields stay unset.
        if (context == null) {
            return;
        }

        ResourcesConfiguration config = ReadIDData.getResourcesConfiguration();

        // Passing this as the root attaches the inflated views directly to the carousel.
        View layout = inflate(context, R.layout.readid_view_instruction_carousel, this);

        this.backButton = layout.findViewById(R.id.ibBack);
        this.backButton.setOnClickListener(this);

        this.nextButton = layout.findViewById(R.id.ibNext);
        this.nextButton.setOnClickListener(this);

        // ImageView.setImageTintList exists only from API level 21, so older devices keep the
        // untinted icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.backButton.setImageTintList(config.getIconButtonState(context));
            this.nextButton.setImageTintList(config.getIconButtonState(context));
        }

        this.progressIndicators = layout.findViewById(R.id.llCarouselProgress);

        this.pager = layout.findViewById(R.id.vpCarousel);
        // setData removes and re-adds this listener, so it stays registered only once.
        this.pager.addOnPageChangeListener(this);
    }

    // endregion Layout

}
