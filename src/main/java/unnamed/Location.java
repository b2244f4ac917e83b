package unnamed;

/** The texts of a record's resources; BaseRecord.getName falls back to text 0. */
public interface Location {
    String getString(int index);
}
