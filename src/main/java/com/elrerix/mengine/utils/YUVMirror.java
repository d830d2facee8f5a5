package com.elrerix.mengine.utils;

public class YUVMirror {

    static {
        System.loadLibrary("MKEngineWrap");
    }

    /**
     * Luma rows are copied in reverse order, a vertical flip, and so are the height / 2 interleaved
     * chroma rows of width bytes. With height 4, destination row 0 takes source row 3.
     */
    public void yuv90MirrorJava(byte[] src, byte[] dst, int width, int height) {
        int i = 0, j = 0;
        int srcOffset = 0;
        int srcRow = 0, dstOffset = 0;

        int lastRow = (height - 1);
        for (i = 0; i < height; i++) {
            srcRow = lastRow - i;//工作目标数据序号为原来的序号倒排
            dstOffset = i * width;//设置工作目标地址
            srcOffset = srcRow * width;//设置源数据的索引
            System.arraycopy(src, srcOffset
                    , dst, dstOffset
                    , width);//把数据拷贝到目标区
        }

        //uv 部分处理
        int lumaSize = width * height;
        int chromaRows = (int) (height * 0.5f);
        for (j = 0; j < chromaRows; j++) {
            srcRow = chromaRows - 1 - j;
            dstOffset = j * width + lumaSize;
            srcOffset = srcRow * width + lumaSize;
            System.arraycopy(src, srcOffset
                    , dst, dstOffset
                    , width);
        }
    }

    public static native void yuv90Mirror(byte[] src, byte[] dst, int iWidth, int iHeight);
}
