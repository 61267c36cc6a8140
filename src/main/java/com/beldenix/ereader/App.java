package com.beldenix.ereader;

import java.io.Serializable;
import java.text.SimpleDateFormat;

public class App implements Serializable
{
    private static final long serialVersionUID = 2; //for serialization

    public boolean loaded;
    public boolean rated;
    public float   version;

    public Screen           screen;
    public Page             page;
    public Tutorial         tutorial;
    public Sync2            sync;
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

    private void initDefaults()
    {
        loaded  = false;
        rated   = false;
        version = 0;

        screen          = new Screen();
        page            = new Page();
        tutorial        = new Tutorial();
        sync            = new Sync2();
        download        = new Download();
        store           = new Store();
        library         = new Library();
        lastbook        = new LastBookState();
        autoNightMode   = new AutoNightMode();
        gamify          = new Gamify();
    }

    private void readObject( java.io.ObjectInputStream in )
    {
        try
        {
            initDefaults();

            loaded  = in.readBoolean();
            version = in.readFloat();
            rated   = in.readBoolean();

            screen.height                       = in.readInt();
            screen.width                        = in.readInt();
            page.margins.fontSize               = in.readInt();
            page.margins.fontColor.day          = in.readInt();
            page.margins.fontColor.night        = in.readInt();
            page.direction.value                = in.readUTF();
            page.fontSizes.small                = in.readUTF();
            page.fontSizes.large                = in.readUTF();
            page.flags.value                    = in.readInt();
            tutorial.shown                      = in.readBoolean();

            sync.loaded                         = in.readBoolean();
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

            store.url                           = in.readUTF();
            sync.apiUrl                         = in.readUTF();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            String s = "App.readObject: " + e.getMessage();
        }
    }

    private void writeObject( java.io.ObjectOutputStream out )
    {
        try
        {
            out.writeBoolean( loaded );
            out.writeFloat( version );
            out.writeBoolean( rated );

            out.writeInt( screen.height );
            out.writeInt( screen.width );

            out.writeInt( page.margins.fontSize );
            out.writeInt( page.margins.fontColor.day );
            out.writeInt( page.margins.fontColor.night );

            out.writeUTF( page.direction.value );
            out.writeUTF( page.fontSizes.small );
            out.writeUTF( page.fontSizes.large );

            out.writeInt( page.flags.value );
            out.writeBoolean( tutorial.shown );

            out.writeBoolean( sync.loaded );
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
        public FontSizes    fontSizes;
        public Direction    direction;
        public PageFlags    flags;
        public Margins      margins;

        public Page()
        {
            fontSizes   = new FontSizes();
            direction   = new Direction();
            flags       = new PageFlags();
            margins     = new Margins();
        }

        public class FontSizes
        {
            public String small;
            public String large;

            public FontSizes()
            {
                small   = "14";
                large   = "13";
            }
        }

        public class PageFlags
        {
            public int value;

            public PageFlags()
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

        public class Margins
        {
            public int fontSize;
            public Range fontColor;

            public Margins()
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

    public class Sync2
    {
        public LastSyncInfo lastSyncInfo;
        public PendingSyncInfo pendingSyncInfo;
        public boolean loaded;
        public String apiUrl = "";

        public Sync2()
        {
            lastSyncInfo    = new LastSyncInfo();
            pendingSyncInfo = new PendingSyncInfo();
            loaded          = false;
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

    public class Library
    {
        public SortOptions sortOptions;
        public String sortOrder;
        public int viewMode;

        public Library()
        {
            sortOptions = new SortOptions();
            sortOrder = "ASC";
            viewMode = sortOptions.LIST_COVER();    // default to list cover view
        }

        public class SortOptions
        {
            public int LIST()           { return 0; }
            public int LIST_COVER()     { return 1; }
            public int size()           { return 2; }
        }
    }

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

        public boolean now()
        {
            if (enabled)
            {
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
