/*
 * Passes image-processing requests from a view to BmpModel and relays the model's completion
 * callbacks back to the view. Each request method forwards its arguments unchanged. Results come
 * back through the anonymous BmpCallback, which has one method per operation; each delivers a
 * destination path, except resolution, which delivers a success flag. Every relay checks the view
 * field first, so once detachView clears it, late results are dropped instead of reaching a
 * released view.
 */
package cn.com.ralrizo.laser.presenter;

import android.content.Context;

import cn.com.ralrizo.laser.model.BmpCallback;
import cn.com.ralrizo.laser.model.BmpModel;
import cn.com.ralrizo.laser.view.BmpMvpViewInterface;

public class BmpPresenter {
    private BmpMvpViewInterface view;
    private BmpModel model;

    public BmpPresenter(Context context, BmpMvpViewInterface view) {
        this.view = view;
        model = new BmpModel(context, new BmpCallback() {
            @Override
            public void onReserDone(String dstPath) {
                // The constructor parameter is also named view, so a bare reference here would
                // capture that parameter, which is never cleared. Going through BmpPresenter.this
                // reads the field that detachView sets to null.
                if (BmpPresenter.this.view != null) {
                    BmpPresenter.this.view.onReserDone(dstPath);
                }
            }

            @Override
            public void onBwDone(String dstPath) {
                if (BmpPresenter.this.view != null) {
                    BmpPresenter.this.view.onBwDone(dstPath);
                }
            }

            @Override
            public void onGrayDone(String dstPath) {
                if (BmpPresenter.this.view != null) {
                    BmpPresenter.this.view.onGrayDone(dstPath);
                }
            }

            @Override
            public void onNetDone(String dstPath) {
                if (BmpPresenter.this.view != null) {
                    BmpPresenter.this.view.onNetDone(dstPath);
                }
            }

            @Override
            public void onDitherDone(String dstPath) {
                if (BmpPresenter.this.view != null) {
                    BmpPresenter.this.view.onDitherDone(dstPath);
                }
            }

            @Override
            public void onCarveDone(String dstPath) {
                if (BmpPresenter.this.view != null) {
                    BmpPresenter.this.view.onCarveDone(dstPath);
                }
            }

            @Override
            public void onResolutionDone(boolean ret) {
                if (BmpPresenter.this.view != null) {
                    BmpPresenter.this.view.onResolutionDone(ret);
                }
            }
        });
    }

    public void reserveRequest(String srcPath, String dstPath) {
        model.reSerRequest(srcPath, dstPath);
    }

    public void bwRequest(String srcPath, String dstPath, int fansezhuanwhiteandblack) {
        model.bwRequest(srcPath, dstPath, fansezhuanwhiteandblack);
    }

    public void grayRequest(String srcPath, String dstPath) {
        model.grayRequest(srcPath, dstPath);
    }

    public void grayBrightRequest(String srcPath, String dstPath, double brightness) {
        model.grayBrightRequest(srcPath, dstPath, brightness);
    }

    public void grayContrastRequest(String srcPath, String dstPath, double contrast) {
        model.grayContrastRequest(srcPath, dstPath, contrast);
    }

    public void netRequest(String srcPath, int lineAngle, double lineWidth, String dstPath, int Reverse_color_tonetworkpoint) {
        model.netRequest(srcPath, lineAngle, lineWidth, dstPath, Reverse_color_tonetworkpoint);
    }

    public void diffDitherRequest(String srcPath, String dstPath, int fansezhuansandian) {
        model.diffDitherRequest(srcPath, dstPath, fansezhuansandian);
    }

    /**
     * The two resolution requests take the same arguments and differ only in which model method
     * they call.
     */
    public void resolutionRequestSync(String srcPath, float factor, int dpi) {
        model.resolutionRequestSync(srcPath, factor, dpi);
    }

    public void resolutionRequest(String sourceFilePath, float factor, int dpi) {
        model.resolutionRequest(sourceFilePath, factor,dpi);
    }

    /**
     * The view is cleared first, so any result that is already queued is dropped by the null
     * checks; after that the model is detached too.
     */
    public void detachView() {
        view = null;
        model.detachView();
    }
}
