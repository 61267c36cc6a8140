/*
 * Holds the reader's settings as a tree of inner classes whose constructors set the default
 * values. Custom Java serialization writes a fixed sequence of raw booleans, ints, floats, longs
 * and UTF strings, and readObject reads them back in that same order after rebuilding the
 * defaults. The stream carries no field names, so the order in readObject and writeObject must
 * stay identical. Exceptions on either side are caught and printed, so a failed read leaves every
 * field after the failure at its default. AutoNightMode.now decides whether the current hour falls
 * inside the configured night window.
 */
package com.beldenix.ereader;

import java.io.Serializable;
import java.text.SimpleDateFormat;

public class App implements Serializable
{
    /**
     * A stream carrying a different serialVersionUID is rejected on reading, so this must change
     * whenever the stream layout below changes incompatibly.
     */
    private static final long serialVersionUID = 2; //for serialization

    public boolean loaded;
    public boolean rated;
    public float   version;

    /**
     * Each of these is created by initDefaults, both on construction and before reading a stream,
     * so none is null afterwards unless reassigned.
     */
    public Screen           screen;
    public Page             page;
    public Tutorial         tutorial;
    public SyncSettings     sync;
    public Download         download;
    public Store            store;
    public Library          library;
    public LastBookState    lastbook;
    public AutoNightMode    autoNightMode;
    public Gamify           gamify;

    public App()
    {
        initDefaults();
    }

    /**
     * Builds each nested settings object; the default values live in their own constructors.
     */
    private void initDefaults()
    {
        loaded  = false;
        rated   = false;
        version = 0;

        screen          = new Screen();
        page            = new Page();
        tutorial        = new Tutorial();
        sync            = new SyncSettings();
        download        = new Download();
        store           = new Store();
        library         = new Library();
        lastbook        = new LastBookState();
        autoNightMode   = new AutoNightMode();
        gamify          = new Gamify();
    }

    /**
     * Deserialization does not run App's constructor, so initDefaults must come first to create
     * the nested objects these reads assign into. If any read throws, the exception is printed and
     * every later field keeps its default.
     */
    private void readObject( java.io.ObjectInputStream in )
    {
        try
        {
            initDefaults();

            loaded  = in.readBoolean();
            version = in.readFloat();
            rated   = in.readBoolean();

            // Height comes before width here and in writeObject, the reverse of the declaration
            // order in Screen.
            screen.height                       = in.readInt();
            screen.width                        = in.readInt();
            page.text.fontSize                  = in.readInt();
            page.text.fontColor.day             = in.readInt();
            page.text.fontColor.night           = in.readInt();
            page.direction.value                = in.readUTF();
            page.transition.ltr                 = in.readUTF();
            page.transition.rtl                 = in.readUTF();
            page.wordArea.value                 = in.readInt();
            tutorial.shown                      = in.readBoolean();

            sync.allowMobileData                = in.readBoolean();
            // Pending info is read enabled then timestamp, but last info timestamp then enabled,
            // mirroring writeObject.
            sync.pendingSyncInfo.enabled        = in.readBoolean();
            sync.pendingSyncInfo.timestamp      = in.readLong();
            sync.lastSyncInfo.timestamp         = in.readLong();
            sync.lastSyncInfo.enabled           = in.readBoolean();

            download.directory                  = in.readUTF();

            store.state.listVersion             = in.readUTF();

            library.sortOrder                   = in.readUTF();
            library.viewMode                    = in.readInt();

            lastbook.restored                   = in.readBoolean();

            autoNightMode.enabled               = in.readBoolean();
            autoNightMode.startHour             = in.readInt();
            autoNightMode.endHour               = in.readInt();

            gamify.enabled                      = in.readBoolean();

            // These are the last two values in the stream; if it ends before them, the read
            // throws, the exception is caught, and both keep their defaults.
            store.url                           = in.readUTF();
            sync.apiUrl                         = in.readUTF();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            String s = "App.readObject: " + e.getMessage();
        }
    }

    /**
     * A new field must be added at the same position here and in readObject. writeUTF rejects a
     * null String, so a null string field stops the write at that point and the exception is only
     * printed.
     */
    private void writeObject( java.io.ObjectOutputStream out )
    {
        try
        {
            out.writeBoolean( loaded );
            out.writeFloat( version );
            out.writeBoolean( rated );

            out.writeInt( screen.height );
            out.writeInt( screen.width );

            out.writeInt( page.text.fontSize );
            out.writeInt( page.text.fontColor.day );
            out.writeInt( page.text.fontColor.night );

            out.writeUTF( page.direction.value );
            out.writeUTF( page.transition.ltr );
            out.writeUTF( page.transition.rtl );

            out.writeInt( page.wordArea.value );
            out.writeBoolean( tutorial.shown );

            out.writeBoolean( sync.allowMobileData );
            out.writeBoolean( sync.pendingSyncInfo.enabled );
            out.writeLong( sync.pendingSyncInfo.timestamp );
            out.writeLong( sync.lastSyncInfo.timestamp );
            out.writeBoolean( sync.lastSyncInfo.enabled );

            out.writeUTF( download.directory );

            out.writeUTF( store.state.listVersion );

            out.writeUTF( library.sortOrder );
            out.writeInt( library.viewMode );

            out.writeBoolean( lastbook.restored );

            out.writeBoolean( autoNightMode.enabled );
            out.writeInt( autoNightMode.startHour );
            out.writeInt( autoNightMode.endHour );

            out.writeBoolean( gamify.enabled );

            out.writeUTF( store.url );
            out.writeUTF( sync.apiUrl );
        }
        catch( Exception e )
        {
            e.printStackTrace();
            String s = "App.writeObject: " + e.getMessage();
        }
    }

    public class Screen
    {
        public int      width;
        public int      height;

        public Screen()
        {
            width = height = 0;
        }
    }

    public class Page
    {
        public Transition   transition;
        public Direction    direction;
        public WordArea     wordArea;
        public Text         text;

        public Page()
        {
            transition  = new Transition();
            direction   = new Direction();
            wordArea    = new WordArea();
            text        = new Text();
        }

        public class Transition
        {
            public String ltr;
            public String rtl;

            public Transition()
            {
                ltr     = "14";
                rtl     = "13";
            }
        }

        public class WordArea
        {
            public int value;

            public WordArea()
            {
                value = 1500;   // screen area per word, in square px
            }
        }

        public class Direction
        {
            public String value;

            public Direction()
            {
                value = "ltr";
            }
        }

        public class Text
        {
            public int fontSize;
            public Range fontColor;

            public Text()
            {
                fontSize = 16;
                fontColor = new Range();
            }

            public class Range
            {
                public int day;
                public int night;

                public Range()
                {
                    day         = 0;
                    night       = 255;
                }
            }
        }
    }

    public class Tutorial
    {
        public boolean shown;

        public Tutorial()
        {
            shown = false;
        }
    }

    /**
     * apiUrl gets its empty default from its field initializer, before the constructor body runs.
     */
    public class SyncSettings
    {
        public LastSyncInfo lastSyncInfo;
        public PendingSyncInfo pendingSyncInfo;
        public boolean allowMobileData;
        public String apiUrl = "";

        public SyncSettings()
        {
            lastSyncInfo    = new LastSyncInfo();
            pendingSyncInfo = new PendingSyncInfo();
            allowMobileData = false;
        }

        public class PendingSyncInfo
        {
            public boolean  enabled;
            public long     timestamp;

            public PendingSyncInfo()
            {
                enabled     = true;
                timestamp   = 0;
            }
        }

        public class LastSyncInfo
        {
            public boolean enabled;
            public long timestamp;

            public LastSyncInfo()
            {
                enabled     = true;
                timestamp   = 0;
            }
        }
    }

    public class Download
    {
        public String directory;

        public Download()
        {
            directory = "";
        }
    }

    public class LastBookState
    {
        public boolean restored;

        public LastBookState()
        {
            restored = false;
        }
    }

    public class Gamify
    {
        public boolean enabled;

        public Gamify()
        {
            enabled = false;
        }
    }

    /**
     * url is set by a field initializer; readObject overwrites it with the stream's second-to-last
     * value.
     */
    public class Store
    {
        public StoreState state;
        public String url = "https://files.example/";

        public Store()
        {
            state = new StoreState();
        }

        public class StoreState
        {
            public String listVersion;

            public StoreState()
            {
                listVersion = "0";
            }
        }
    }

    /**
     * viewMode holds one of the ints returned by ViewModes and defaults to LIST_COVER, which is 1.
     */
    public class Library
    {
        public ViewModes viewModes;
        public String sortOrder;
        public int viewMode;

        public Library()
        {
            viewModes = new ViewModes();
            sortOrder = "ASC";
            viewMode = viewModes.LIST_COVER();    // default to list cover view
        }

        /**
         * size() returns 2, the number of modes. viewMode is persisted as the raw int, so
         * renumbering a mode changes how stored settings are read.
         */
        public class ViewModes
        {
            public int LIST()           { return 0; }
            public int LIST_COVER()     { return 1; }
            public int size()           { return 2; }
        }
    }

    /**
     * Night window given as inclusive start and end hours; the default 19 to 8 wraps past
     * midnight.
     */
    public class AutoNightMode
    {
        public boolean enabled;
        public int startHour;
        public int endHour;

        public AutoNightMode()
        {
            enabled     = false;
            startHour   = 19;
            endHour     = 8;
        }

        /**
         * Returns false when disabled. When start is after end the window wraps midnight: with 19
         * and 8, hours 22 and 3 are inside and 12 is not. Otherwise the hour must lie between
         * start and end, both inclusive, so equal bounds match only that hour. The hour is taken
         * in the default time zone.
         */
        public boolean now()
        {
            if (enabled)
            {
                // Pattern "kk" yields hours 1 to 24, with midnight as 24, so the next step maps 24
                // to 0 to get a 0 to 23 hour.
                int h = Integer.parseInt(new SimpleDateFormat("kk").format(System.currentTimeMillis()));
                int s = startHour;
                int e = endHour;
                h = (h == 24) ? 0 : h;

                if (s > e)
                {
                    if (((s <= h) && (h <= 23)) || ((0 <= h) && (h <= e)))
                    {
                        return true;
                    }
                }
                else
                {
                    if ((s <= h) && (h <= e))
                    {
                        return true;
                    }
                }
            }

            return false;
        }
    }
}
