package android.databinding;

/**
 * Hand-written stand-in for the interface the data binding compiler generates; this app binds no
 * adapters, so it is empty.
 */
public interface DataBindingComponent {
}
