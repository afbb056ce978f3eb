package cyvitix;

import java.util.Hashtable;

//
//		Byte raster cache
//		holds image data for a Z series stack
//		to save computer time.
//		Uses simple idea about ranking according to age.
class RasterCache{
	String frameKeys[] = null;	//to which these entries correspond
	int Nras = 0;
	Hashtable rases;		//maps frame keys to byte rasters
	int age[] = null;		//use to keep ranked order, old to young
	int maxCache = 10;		//limit on cache size
	int nCache = 0;		//size of present cache
	boolean ifdiags=false;

public void sepuku(){
	empty();
	age = null;
	rases = null;
	}
					
public RasterCache(int nframes, int maxCache){
	frameKeys = new String[nframes];
	age = new int[nframes];
	Nras = nframes;
	nCache = 0;
	this.maxCache = maxCache;
	for(int i=0; i<nframes; i++){ 
		frameKeys[i] = "" + i;	//convert the integer to a String
		age[i] = -1;				//-1 marks an absent entry
	 }
	rases = new Hashtable(nframes, (float)0.75);
}					//of constructor RasterCache()
									
public void finalize(){
	empty();
	talk("                                                                           RasterCache snuffs");
	}
	
static void talk(String stg){
	System.out.println(stg);
	}

//return the sought image if its there, else return null
//"age" of present entry is reset to zero
//older entries age by 1
byte[] fetch(int ipic){	
	// Every call ages all cached entries, even a miss. A hit resets its own age to 0.
	for(int i=0; i<Nras; i++) if(age[i] >= 0) age[i]++; //all rasters in cache get older by one. Iso-age ==> tie broken by lowest-i
	// ipic must lie within the nframes given to the constructor.
	if(rases.containsKey(frameKeys[ipic])){
		age[ipic] = 0;
		return (byte[])rases.get(frameKeys[ipic]);	
		}
	if(ifdiags) talk("no frame "+ipic+" in the cache");
	return null;	
	}	//end of fetch() method
	
//adjust cache size to the requested size
//return the new max cache size
public int adjustCacheSize(int nc ){			
	if(ifdiags) talk("adjust cache size from "+maxCache+" to "+nc+". current size="+nCache);

	while(nc<maxCache) cutCacheSize();		//shrink cache size to match the recommended
	while(nc> maxCache) boostCacheSize();		//grow cache size to match the recommended
	if(ifdiags) talk("this cache now holds "+nCache+" byte rasters and has max size "+maxCache);
	return maxCache;
	}

private void boostCacheSize(){	//permits one more pic to be cacheable
	maxCache++;
	if(maxCache>Nras) Nras = maxCache;
	if(ifdiags) talk("max cache size boosted to "+maxCache);
	}

private void cutCacheSize(){	//permits one fewer pic to be cacheable
	maxCache-- ;
	// The cache never drops below one entry, and extra entries are evicted at once.
	if(maxCache<1) maxCache=1;
	while(nCache>maxCache) removeOldest();
	}
		
private void removeOldest(){		//removes the oldest entry, if any; ties broken by lowest index
	int ioldest=0, old=-1;
	// The strict > means the lowest index wins among equal ages.
	for(int i=0; i<Nras; i++) if(age[i]>old){ ioldest = i; old = age[i]; }
	if(old>=0){
		rases.remove(frameKeys[ioldest]);
		age[ioldest] = -1;
		nCache--;
		if(ifdiags) talk("uncached oldest section ="+ioldest+" whose age="+old+" nCache="+nCache);
		}
	}
		
public void empty(){
	while(nCache>0) removeOldest();		//dump all entries
	}

//permits a new entry in the cache
public void add(int ipic, byte[] ras){
	// When full, the oldest entry is evicted before the new one goes in.
	if(nCache>=maxCache) removeOldest();
	rases.put(frameKeys[ipic], ras);
	age[ipic] = 0;
	nCache++;
	if(ifdiags) talk("Add section "+ipic+" after which cache has "+nCache+" entries");
	}
}	//end of class  RasterCache
