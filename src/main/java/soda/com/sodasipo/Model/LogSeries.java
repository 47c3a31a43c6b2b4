package soda.com.sodasipo.Model;

/**
 * Data structure to store a series of log indeces, i.e. pointings to periods in a log
 *
 */
public class LogSeries {
    /**
     * cached is only stored and copied here. No code in this class reads it.
     */
    public boolean cached;

    //start index of this series
    public int start;

    //last index of this series
    public int end;

    /**
     * The default series covers the single index 1.
     */
    public LogSeries(){
        this.cached = false;
        this.start = 1;
        this.end = 1;

    }

    /**
     * The values are stored as given, with no check that start <= end.
     */
    public LogSeries(int start, int end, boolean cached){
        this.cached = cached;
        this.start = start;
        this.end = end;

    }

    /**
     * copy constructor
     */
    public LogSeries(LogSeries logSeries){
        this.start = logSeries.start;
        this.end = logSeries.end;
        this.cached = logSeries.cached;
    }
}
