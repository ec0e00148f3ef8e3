/*
 * Holds one event's fields, filled by Gson from JSON in EventActivity, and can also be passed in
 * an Android Parcel.
 */
package brarevo.minecraft.modsforminecraftpe.world.event;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class EventData implements Parcelable {

    /**
     * Rebuilds instances through the Parcel constructor, and makes typed arrays for Parcel array
     * support.
     */
    public static final Creator<EventData> CREATOR = new Creator<EventData>() {
        @Override
        public EventData createFromParcel(Parcel in) {
            return new EventData(in);
        }

        @Override
        public EventData[] newArray(int size) {
            return new EventData[size];
        }
    };
    public String category;
    public String title;
    public String shortTitle;
    public String description;
    public String subtitle;
    public String linkText;
    public String buttonText;
    public String prize;
    public String bannerUrl;
    public String imageUrl;
    /**
     * Raw lists; EventActivity turns each element into text with String.valueOf.
     */
    public List howToSteps;
    public List termsList;
    /**
     * Seconds since the epoch, stored as int; EventActivity multiplies them by 1000 for Calendar.
     */
    public int startTime;
    public int endTime;
    public boolean enabled;

    // Reads every field back in the order writeToParcel writes it.
    protected EventData(Parcel in) {
        bannerUrl = in.readString();
        subtitle = in.readString();
        imageUrl = in.readString();
        buttonText = in.readString();
        shortTitle = in.readString();
        // Lists are read back with this class's loader, in the same order writeToParcel writes
        // them.
        termsList = in.readArrayList(EventData.class.getClassLoader());
        howToSteps = in.readArrayList(EventData.class.getClassLoader());
        endTime = in.readInt();
        startTime = in.readInt();
        prize = in.readString();
        linkText = in.readString();
        description = in.readString();
        title = in.readString();
        category = in.readString();
        // The boolean is carried as an int, where any nonzero value reads back as true.
        enabled = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bannerUrl);
        dest.writeString(subtitle);
        dest.writeString(imageUrl);
        dest.writeString(buttonText);
        dest.writeString(shortTitle);
        dest.writeList(termsList);
        dest.writeList(howToSteps);
        dest.writeInt(endTime);
        dest.writeInt(startTime);
        dest.writeString(prize);
        dest.writeString(linkText);
        dest.writeString(description);
        dest.writeString(title);
        dest.writeString(category);
        // Written as 1 or 0, because the matching read treats nonzero as true.
        dest.writeInt(enabled ? 1 : 0);
    }
}
