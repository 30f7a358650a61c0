package wheel;

/**
 * Stand-in for the wheel adapter of the picker-view library that TimePickerView was written
 * against (no registry serves it): the items that a WheelView shows.
 */
public interface WheelAdapter {
    int getItemCount();

    Object getItem(int index);

    int indexOf(Object o);
}
