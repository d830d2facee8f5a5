/*
 * Builds a batch of native ad views from hard-coded sample data and hands them to the listener.
 * NativeExpressAd creates it and sets the listener first, then calls loadAds and destroy. Each
 * item model is wrapped in a NativeExpressAdView, which picks a renderer for that model. The list
 * of views stays in adViews so destroy can hide them all later.
 */
package com.mitenor.adslib.business.ads.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.mitenor.adslib.business.ads.common_ad.entities.AdError;
import com.mitenor.adslib.business.ads.nativead.contract.AdListener;
import com.mitenor.adslib.business.ads.nativead.contract.AdLoaderContract;
import com.mitenor.adslib.business.ads.nativead.model.NativeAdModels;
import com.mitenor.adslib.util.BitmapUtil;
import com.mitenor.adslib.util.DensityUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 信息流广告业务逻辑处理层
 */
public class AdLoader implements AdLoaderContract {

    /**
     * Held weakly so the loader does not keep the context alive; loadAds reports error 2002
     * instead of building views once it has been collected.
     */
    private WeakReference<Context> contextRef;
    private String aid;
    private String sid;
    /**
     * Each view gets the listener passed in at load time, so a later setListener does not reach
     * views that are already built.
     */
    private AdListener listener;
    /**
     * Null until the first loadAds and again after destroy.
     */
    private List<NativeExpressAdView> adViews;

    public AdLoader(Context context, String aid, String sid) {
        this.contextRef = new WeakReference<>(context);
        this.aid = aid;
        this.sid = sid;
    }

    @Override
    public void destroy() {
        // Each view is hidden before the list is dropped, which lets its renderer send onAdClosed.
        // A second call does nothing because the list is then null.
        if(null != adViews){
            for(NativeExpressAdView adView : adViews){
                adView.hide();
            }

            adViews.clear();
            adViews = null;
        }
    }

    @Override
    public void loadAds(int count){
        // A collected context ends the load early with error 2002 and no onAdLoaded; with no
        // listener set, the call returns silently.
        Context context = contextRef.get();
        if(null == context){
            if(null != listener){
                listener.onAdError(new AdError(2002, "context be recycled"));
            }
            return;
        }

        // 假数据
        int width = DensityUtils.dpToPx(context, 200);
        // The hard-coded addresses below only serve as image sources and click targets; nothing
        // here fetches them.
        String imageUrl = "https://ss2.bdstatic.com/70cFvnSh_Q1YnxGkpoWK1HF6hhy/it/u=684269707,82291249&fm=27&gp=0.jpg";
        String clickUrl = "https://image.baidu.com/search/detail?ct=503316480&z=0&ipn=false&word=%E7%BE%8E%E5%A5%B3%E5%9B%BE%E7%89%87&step_word=&hs=2&pn=89&spn=0&di=44032262390&pi=0&rn=1&tn=baiduimagedetail&is=2271937046%2C2462781065&istype=0&ie=utf-8&oe=utf-8&in=&cl=2&lm=-1&st=undefined&cs=1509198880%2C709907465&os=2446592247%2C3623194122&simid=0%2C0&adpicid=0&lpn=0&ln=3908&fr=&fmq=1505961979756_R&fm=&ic=undefined&s=undefined&se=&sme=&tab=0&width=undefined&height=undefined&face=undefined&ist=&jit=&cg=girl&bdtype=17&oriquery=&objurl=http%3A%2F%2Fpic2016.5442.com%3A82%2F2015%2F1221%2F12%2F1.jpg!960.jpg&fromurl=ippr_z2C%24qAzdH3FAzdH3Fooo_z%26e3Bc99d_z%26e3Bv54AzdH3F4tg2xtg2AzdH3Fda8c8dd8AzdH3Fdldna_z%26e3Bip4s%3Fu654wrr&gsm=1e&rpstart=0&rpnum=0";
        // If dpToPx gives 400 px for 200 dp, the single-image ad is 200 px tall and the
        // multi-image ad 320 px tall (0.8 × 400), while the big-image ad uses the full 400 px.
        int height = width / 2;
        List<String> imageUrls = new ArrayList<>(Arrays.asList(imageUrl, imageUrl, imageUrl));
        int size = (int)(width * 0.8);

        // Each call replaces the list, so destroy only reaches the views from the latest load.
        adViews = new ArrayList<>(count);
        // One bitmap is decoded per load and shared by every item as its tag icon.
        Bitmap tagIcon = BitmapUtil.loadAsset(context, "images/ic_white_tag_ad.png");
        for(int i=0; i<count; i++){
            NativeAdModels.AdItem adItem;

            // The evenness test runs first, so for count 6 the items are single, big, multi, big,
            // single, big; position 6 is even and never becomes multi-image.
            if((i + 1) % 2 == 0){
                adItem = new NativeAdModels.BigImageAd("大图", clickUrl,
                        "https://ss3.bdstatic.com/70cFv8Sh_Q1YnxGkpoWK1HF6hhy/it/u=1509198880,709907465&fm=11&gp=0.jpg",
                        tagIcon, ViewGroup.LayoutParams.MATCH_PARENT, width);
            }else{
                if((i + 1) % 3 == 0){
                    adItem = new NativeAdModels.MultiImageAd("一title多图",
                            "https://image.baidu.com/search/detail?ct=503316480&z=0&ipn=false&word=%E7%BE%8E%E5%A5%B3%E5%9B%BE%E7%89%87&step_word=&hs=2&pn=212&spn=0&di=166265378290&pi=0&rn=1&tn=baiduimagedetail&is=0%2C0&istype=0&ie=utf-8&oe=utf-8&in=&cl=2&lm=-1&st=undefined&cs=3420598482%2C4235471640&os=121177843%2C351481694&simid=4030031794%2C504459355&adpicid=0&lpn=0&ln=3908&fr=&fmq=1505961979756_R&fm=&ic=undefined&s=undefined&se=&sme=&tab=0&width=undefined&height=undefined&face=undefined&ist=&jit=&cg=girl&oriquery=&objurl=http%3A%2F%2Fpic33.nipic.com%2F20131007%2F7447430_085929384000_2.jpg&gsm=10e&rpstart=0&rpnum=0",
                            imageUrls, tagIcon, ViewGroup.LayoutParams.MATCH_PARENT, size);
                }else{
                    adItem = new NativeAdModels.SingleImageAd("一title一图",
                            "https://image.baidu.com/search/detail?ct=503316480&z=0&ipn=false&word=%E7%BE%8E%E5%A5%B3%E5%9B%BE%E7%89%87&step_word=&hs=2&pn=129&spn=0&di=26277458620&pi=0&rn=1&tn=baiduimagedetail&is=3146805273%2C1035542356&istype=0&ie=utf-8&oe=utf-8&in=&cl=2&lm=-1&st=undefined&cs=2435871603%2C2844474016&os=3455475393%2C291007187&simid=0%2C0&adpicid=0&lpn=0&ln=3908&fr=&fmq=1505961979756_R&fm=&ic=undefined&s=undefined&se=&sme=&tab=0&width=undefined&height=undefined&face=undefined&ist=&jit=&cg=girl&oriquery=&objurl=http%3A%2F%2Fwww.bz55.com%2Fuploads%2Fallimg%2F150826%2F139-150R6161211.jpg&gsm=&rpstart=0&rpnum=0",
                            "https://ss1.bdstatic.com/70cFuXSh_Q1YnxGkpoWK1HF6hhy/it/u=2713959325,3725082170&fm=27&gp=0.jpg",
                            tagIcon, ViewGroup.LayoutParams.MATCH_PARENT, height);
                }
            }
            // The constructor picks a renderer by the item's type and attaches this view to it.
            adViews.add(new NativeExpressAdView(context, adItem, listener));
        }

        // With no listener the views are still built and kept, but nobody receives them.
        if(null != listener){
            listener.onAdLoaded(adViews);
        }
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }
}
