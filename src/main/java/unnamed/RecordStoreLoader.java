package unnamed;

import javax.microedition.rms.RecordStore;

/*
**
** RecordStoreLoader
** *****************
** Loads or generates the RMS with default settings.
**
*/
public abstract class RecordStoreLoader
{
	//
	// variables
	//
	public String         name;   // name defined by subclass
	public RecordStore    store;  // puts record store into scope for subclass usage
	public boolean        empty;  // does the store have anything on it

	/*
	**
	** Ctor
	** ****
	** The name is defined by the subclass.
	**
	*/
	public RecordStoreLoader(String name)
	{
		this.name = name;
	}

	/*
	**
	** open
	** ****
	** Opens a record store (or creates it if it doesn't exist).
	** If the store has records, the derived class reads them when asked to.
	** If the store is empty, the derived class creates the default records.
	**
	** @param readRecords read the existing records
	** @throw Exception for invalid record store operation
	**
	*/
	public final void open(boolean readRecords) throws Exception
	{
		//
		// open up the record store
		//
		try
		{
			this.store = RecordStore.openRecordStore(this.name, true);
			// onLoad runs only when readRecords is true, while an empty store always gets its defaults.
			if(this.store.getNumRecords() > 0)
			{
				if(readRecords)
					this.onLoad();
			}
			else
			{
				this.onCreate();
			}
		}
		catch(Exception ex)
		{
			// Any failure is rethrown with the store name prefixed, so callers see only a plain
			// Exception.
			throw new Exception(this.name + "" + ex);
		}
	}

	/*
	**
	** checkEmpty
	** **********
	** Opens the record store and sets empty to true if it has no records, false otherwise.
	**
	** @throw Exception for invalid record store operation
	**
	*/
	public final void checkEmpty() throws Exception
	{
		//
		// open up the record store
		//
		try
		{
			this.store = RecordStore.openRecordStore(this.name, true);
			// The store stays open after this check; close must be called to release it.
			if(this.store.getNumRecords() <= 0)
				this.empty = true;
			else  
				this.empty = false;
		}
		catch(Exception ex)
		{
			throw new Exception(this.name + "" + ex);
		}
	}

	/*
	**
	** close
	** *****
	** Closes the record store.
	**
	** @throw Exception for invalid record store operation
	**
	*/
	public final void close() throws Exception
	{
		// A null store means open or checkEmpty never succeeded, so close does nothing.
		if(this.store != null)
		{
			try
			{
				this.store.closeRecordStore();
			}
			catch(Exception ex)
			{
				throw new Exception(this.name + "" + ex);
			}
		}
	}

	//
	// create the default records
	//
	public abstract void onCreate() throws Exception;

	//
	// read the records
	//
	public abstract void onLoad() throws Exception;
}
