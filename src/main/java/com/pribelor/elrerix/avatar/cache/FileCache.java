/*
 * Stores one value or a list of values of type T as a single text file per subclass, in an
 * app-private directory that all subclasses share. Writes serialize through the Converter, which
 * is a DefaultConverter unless one is set, optionally encrypt with the StringCipher, then write
 * the file; reads undo those steps in reverse. The *Async methods run the same calls on a
 * three-thread pool and post read results to the main thread, where handleMessage passes them to
 * the CacheListener. readContent, writeContent, upsertItem and appendItem lock on the instance, so
 * those calls on one cache object do not interleave.
 */
package com.pribelor.elrerix.avatar.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pribelor.elrerix.avatar.cache.cipher.StringCipher;
import com.pribelor.elrerix.avatar.cache.listener.CacheListener;
import com.pribelor.elrerix.avatar.cache.converter.Converter;
import com.pribelor.elrerix.avatar.cache.converter.DefaultConverter;
import com.pribelor.elrerix.avatar.cache.encoding.StringDecoder;
import com.pribelor.elrerix.avatar.util.StreamUtil;
import com.prirara.basic.utils.CollectionUtil;
import com.prirara.basic.utils.LogUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FileCache<T> implements Handler.Callback {
    /**
     * Names the file inside the shared cache directory; two subclasses returning the same name
     * read and overwrite one file.
     */
    protected abstract String getFileName();

    private static final String CACHE_DIR_NAME = "file_cache";

    public static final String CHARSET_NAME = "UTF-8";

    /**
     * Computed in int arithmetic as 86,400,000, which fits; clearExpired multiplies it by 30 in
     * long arithmetic because this field is a long.
     */
    private static final long ONE_DAY_MS = 1000 * 60 * 60 * 24;

    /**
     * Message.what codes: MSG_SINGLE carries a String or a T, and MSG_LIST carries a List.
     */
    private static final int MSG_SINGLE = 1;
    private static final int MSG_LIST = 2;

    private CacheListener listener;

    /**
     * Bound to the main looper, so results posted from worker threads reach handleMessage on the
     * main thread, whichever thread built the cache.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper(), this);

    private Context context;

    /**
     * Three worker threads, so async reads and writes can finish in any order; they reach the file
     * one at a time.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Both are optional and are read on worker threads, so set them before starting async calls;
     * with no cipher the file holds plain serialized text.
     */
    private Converter converter;
    private StringCipher stringCipher;

    public FileCache(Context context) {
        this.context = context;
    }

    public void writeContent(final String content) {
        writeContent(content, false);
    }

    public void writeContentAsync(final String content) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                writeContent(content);
            }
        });
    }

    public void setStringCipher(StringCipher stringCipher) {
        this.stringCipher = stringCipher;
    }

    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * The cipher runs before the stream opens, and append false replaces the whole file; errors
     * are only printed, so the caller cannot tell that a write failed.
     */
    public synchronized void writeContent(String content, boolean append) {
        FileOutputStream outStream = null;
        try {
            if (stringCipher != null) {
                content =  stringCipher.encrypt(content);
            }
            outStream = new FileOutputStream(getFilePath(), append);
            // getBytes() uses the platform default charset, which is UTF-8 on Android, matching
            // the CHARSET_NAME decode in readContent.
            outStream.write(content.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtil.closeQuietly(outStream);
        }
    }

    public void saveItem(T item) {
        String jsonStr = getConverter().serialize(item);
        // An empty serialization skips the write and leaves the previous file in place.
        if (!TextUtils.isEmpty(jsonStr)) {
            writeContent(jsonStr, false);
        }
    }

    /**
     * The whole read-modify-write runs under the instance lock, and readList and saveList re-enter
     * it, so two upserts on one cache cannot drop each other's item.
     */
    public synchronized void upsertItem(T item) {
        try {
            Class<?> entityClass = item.getClass();
            // getDeclaredField finds only fields declared on the item's own class, not inherited
            // ones; with no "id" field this throws NoSuchFieldException and nothing is saved.
            Field idField = entityClass.getDeclaredField("id");
            idField.setAccessible(true);
            List<T> itemList = readList();
            if (!CollectionUtil.isEmpty(itemList)) {
                for (T oldItem : itemList) {
                    Field oldField = oldItem.getClass().getDeclaredField("id");
                    oldField.setAccessible(true);
                    // Ids are compared as strings ignoring case, so a new item with id "AB"
                    // replaces an old one with id "ab".
                    if (String.valueOf(oldField.get(oldItem)).equalsIgnoreCase(String.valueOf(idField.get(item)))) {
                        // Breaking right after the remove keeps the for-each iterator from
                        // throwing ConcurrentModificationException.
                        itemList.remove(oldItem);
                        break;
                    }
                }
                // The item always goes to the end, so an update moves it to the last position.
                itemList.add(item);
            } else {
                itemList = new ArrayList<>();
                itemList.add(item);
            }
            saveList(itemList);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the lock across the read and the write so appends on one instance are not lost;
     * duplicates are not checked.
     */
    public synchronized void appendItem(T item) {
        List<T> itemList = readList();
        itemList.add(item);
        saveList(itemList);
    }

    public void saveList(List<T> list) {
        // The raw List cast fits the Converter's non-generic signature; an empty result skips the
        // write.
        String contentStr = getConverter().serializeList((List) list);
        if (!TextUtils.isEmpty(contentStr)) {
            writeContent(contentStr, false);
        }
    }

    public void saveListAsync(final List<T> list) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                saveList(list);
            }
        });
    }

    /**
     * A missing file gives "" rather than null, and every reader treats empty as no data.
     */
    public synchronized String readContent() {
        String filePath = getFilePath();
        File file = new File(filePath);
        if (!file.exists()) {
            return "";
        }
        FileInputStream inputStream = null;
        String result = "";
        try {
            inputStream = new FileInputStream(filePath);
            // available() is used as the length of this local file, and a single read() fills the
            // buffer.
            byte[] contentBytes = new byte[inputStream.available()];
            inputStream.read(contentBytes);
            result = StringDecoder.decode(contentBytes, CHARSET_NAME);
            if (stringCipher != null) {
                result = stringCipher.decrypt(result);
            }
        } catch (Exception e) {
            // Failures are logged only, and the method returns whatever result held at that point,
            // which is "" if opening or reading failed.
            LogUtil.error(getClass(), e.getMessage());
        } finally {
            StreamUtil.closeQuietly((Closeable) inputStream);
        }
        return result;
    }

    /**
     * An empty file or a failed parse yields a new empty list rather than null, so callers can add
     * to it directly.
     */
    public List<T> readList() {
        String contentStr = readContent();
        List<T> list;
        if (TextUtils.isEmpty(contentStr)) {
            list = new ArrayList<>();
        } else {
            try {
                Class<T> entityClass = getEntityClass();
                list = getConverter().parseList(contentStr, entityClass);
            } catch (Exception e) {
                e.printStackTrace();
                list = new ArrayList<>();
            }
        }
        return list;
    }

    /**
     * Reads T from the subclass declaration: class UserCache extends FileCache<User> yields
     * User.class, while a subclass of UserCache gets a plain Class back and throws
     * ClassCastException.
     */
    protected Class<T> getEntityClass() {
        ParameterizedType genericSuperclass = (ParameterizedType) getClass().getGenericSuperclass();
        return (Class<T>) genericSuperclass.getActualTypeArguments()[0];
    }

    /**
     * Unlike in readList, a failure in getEntityClass or parse is not caught here and reaches the
     * caller; an empty file gives null.
     */
    public T readItem() {
        String contentStr = readContent();
        return TextUtils.isEmpty(contentStr) ? null : (T) getConverter().parse(contentStr, getEntityClass());
    }

    public boolean exists() {
        File file = new File(getFilePath());
        return file.exists();
    }

    public void clearExpiredAsync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                clearExpired();
            }
        });
    }

    private String getFilePath() {
        return getCacheDir() + "/" + getFileName();
    }

    private String getCacheDir() {
        // getDir creates the private directory if it does not exist, so callers never need to make
        // it.
        return context.getDir(CACHE_DIR_NAME, Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * This method and readItemAsync both post MSG_SINGLE, so onResult gets a String from this one
     * and a T or null from the other.
     */
    public void readContentAsync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String content = readContent();
                sendResult(MSG_SINGLE, content);
            }
        });
    }

    public void readListAsync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<T> list = readList();
                sendResult(MSG_LIST, list);
            }
        });
    }

    public void readItemAsync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T item = readItem();
                sendResult(MSG_SINGLE, item);
            }
        });
    }

    public void sendResult(int type, Object content) {
        // Message.obtain takes a message from the system pool, and the main looper later delivers
        // it to handleMessage.
        Message message = Message.obtain();
        message.obj = content;
        message.what = type;
        mainHandler.sendMessage(message);
    }

    public Converter getConverter() {
        if (converter == null) {
            converter = new DefaultConverter();
        }
        return converter;
    }

    public void setConverter(Converter converter) {
        this.converter = converter;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The listener is read at delivery time, not when the task started; with none set the
        // result is dropped, yet the message still counts as handled.
        if (listener != null) {
            switch (msg.what) {
                case MSG_SINGLE:
                    listener.onResult(msg.obj);
                    break;
                case MSG_LIST:
                    listener.onListResult((List) msg.obj);
                    break;
            }
        }
        return true;
    }

    // Deletes cached files older than 30 days
    public void clearExpired() {
        // Scans the whole shared directory, so the file of every cache ages out by last-modified
        // time, not just this one, and each write refreshes that time; 30 days is 2,592,000,000
        // ms.
        File dir = new File(getCacheDir());
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    long lastModified = files[i].lastModified();
                    long time = System.currentTimeMillis();
                    if (time - lastModified > 30 * ONE_DAY_MS) {
                        files[i].delete();
                    }
                }
            }
        }
    }

    /**
     * Removes only this cache's file; after that readContent gives "" and readList gives an empty
     * list.
     */
    public void delete() {
        File file = new File(getFilePath());
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }
}
