/*
 * Turns an incoming camera texture into an ordinary texture through a GLDrawerHelper that is
 * created on first use and sized from the shared FM2Options.
 */
package com.elrerix.mengine.fm2;

import com.elrerix.mengine.gl.GLDrawerHelper;

/**
 * OES纹理转换。将OES 纹理转换成一般的纹理
 */
class FM2OESConvertMgr {
    private GLDrawerHelper mHelper;
    private FM2Options mOption;

    FM2OESConvertMgr(FM2Options option) {
        this.mOption = option;
    }

    /**
     * mTextureModel 1 flips an ordinary texture and 2 converts an OES texture; any other value
     * leaves the result at 0. The helper takes the input size only when it is created, so later
     * size changes in the options do not reach it.
     */
    int convert(int textureID,boolean isMirror) {
        int result = 0;
        if(mHelper == null){//延迟初始化
            mHelper = new GLDrawerHelper();
            mHelper.setInputDataFormat(mOption.mInputImageWidth,mOption.mInputImageHeight);

        }
        switch (mOption.mTextureModel) {
            case 1: // 翻转普通纹理
                result = mHelper.flipTextureId(textureID,isMirror);
                break;
            case 2: // OES纹理转普通纹理
                result = mHelper.oes2Normal(textureID,isMirror);
                break;
        }
        return result;
    }

    /**
     * Returns 0 when there are no options or no helper yet; in the second case it also creates the
     * helper, which the next conversion then reuses.
     */
    int getFboTextureId(){
        if(mOption == null) {
            return 0;
        }
        if(mHelper != null){
            return mHelper.getFboTextureId();
        }else {
            mHelper = new GLDrawerHelper();
            mHelper.setInputDataFormat(mOption.mInputImageWidth,mOption.mInputImageHeight);
        }
        return 0;
    }

}
