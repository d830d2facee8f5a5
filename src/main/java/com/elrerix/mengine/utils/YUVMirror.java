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
        int it = 0;
        int tds1 = 0, sp1 = 0;

        int j_end = (height - 1);
        for (i = 0; i < height; i++) {
            tds1 = j_end - i;//工作目标数据序号为原来的序号倒排
            sp1 = i * width;//设置工作目标地址
            it = tds1 * width;//设置源数据的索引
            System.arraycopy(src, it
                    , dst, sp1
                    , width);//把数据拷贝到目标区
        }

        //uv 部分处理
        int wh = width * height;
        int h_half = (int) (height * 0.5f);
        for (j = 0; j < h_half; j++) {
            tds1 = h_half - 1 - j;
            sp1 = j * width + wh;
            it = tds1 * width + wh;
            System.arraycopy(src, it
                    , dst, sp1
                    , width);
        }
    }

    public static native void yuv90Mirror(byte[] src, byte[] dst, int iWidth, int iHeight);
}
