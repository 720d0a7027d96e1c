package com.bridebex.messaging;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Set of named participants keyed by name; equality and hashing depend only on the ID, so two
 * sessions with the same ID are equal whatever their members.
 */
public class Session {
	
	private String id;
	private Map<String, Participant> participants;
	private int capacity;
	private long timestamp;
	
	/**
	 * Rejects a null or empty ID here so that equals and hashCode can dereference id without a
	 * null check.
	 */
	protected Session(String id, int capacity){
		if(id == null || id.length() == 0){
			throw new IllegalArgumentException("Invalid ID");
		}
		this.id = id;
		this.capacity = capacity;
		// A concurrent map lets participants be read and changed from different threads without
		// external locking.
		this.participants = new ConcurrentHashMap<String, Participant>();
		this.timestamp = System.currentTimeMillis();
	}
	
	/**
	 * Creates a new session instance.
	 */
	protected Session(String id){
		this(id, Integer.MAX_VALUE);
	}
	
	/**
	 * Returns this session's unique ID. This ID may never be 
	 * <code>null</code> or empty.
	 */
	public String getID(){
		return id;
	}
	
	/**
	 * Adds a participant to this session. After being added,
	 * the participant will be able to send and receive messages,
	 * making it an active part of the session.
	 * <p>Each participant must have a unique name. Trying to add 
	 * another participant using the same name to this session 
	 * will result in an exception being thrown.
	 * @throws IllegalArgumentException If a participant using the
	 * same name already exists in this session.
	 * @throws IllegalArgumentException If the capacity for this session
	 * has been reached.
	 */
	protected void addParticipant(Participant participant){
		// Duplicate names are checked before capacity, so a duplicate always reports the name
		// error even in a full session.
		if(participants.containsKey(participant.getName())){
			throw new IllegalArgumentException("Member with the same name already " +
					"exists in session: " + participant.getName());
		}
		// Size is compared with >=, so a capacity of 3 admits exactly three participants; zero or
		// a negative capacity rejects every add.
		if(participants.size() >= capacity){
			throw new IllegalArgumentException("Capacity has been reached");
		}
		// The check and the put are separate steps, so two threads adding at once can both pass
		// the checks.
		participants.put(participant.getName(), participant);
	}
	
	/**
	 * Removes a participant from this session.
	 */
	protected void removeParticipant(Participant participant){
		participants.remove(participant.getName());
	}
	
	/**
	 * Returns the participant with the same {@code name},
	 * or {@code null} if none is found.
	 */
	public Participant getParticipant(String name){
		return participants.get(name);
	}
	
	/**
	 * Returns a direct reference to the collection of all 
	 * participants currently active in this session.
	 * The returned collection may not be modified in any
	 * way. Use {@link #addParticipant(Participant)} and
	 * {@link #removeParticipant(Participant)} instead.
	 */
	public Collection<Participant> getParticipants(){
		// This is a live view of the map's values: later adds and removals show through it.
		return participants.values();
	}
	
	/**
	 * Returns all participants in this session except
	 * the {@code excluded} participant.
	 */
	public Set<Participant> getParticipantsExcept(Participant excluded){
		// A snapshot copy, so callers may modify the returned set without touching the session.
		Set<Participant> copy = new HashSet<Participant>(participants.values());
		copy.remove(excluded);
		return copy;
	}
	
	/**
	 * Returns how many participants are currently active
	 * in this session. 
	 * <p>This method is a shortcut for 
	 * {@code getParticipants().size()}.
	 */
	public int getNumParticipants(){
		return participants.size();
	}
	
	/**
	 * Returns {@code true} if a participant using the given {@code name}
	 * is a member of this session.
	 * <p>This is a shortcut for {@code getParticipant(name) != null}.
	 */
	public boolean isParticipant(String name){
		// Null is filtered first because a ConcurrentHashMap throws on a null key.
		if(name == null || name.length() == 0){
			return false;
		}
		return participants.containsKey(name);
	}
	
	/**
	 * Sets the maximum number of participants that may be
	 * active in this session. By default, the capacity is 
	 * infinite; meaning there may be as many participants
	 * as you would like.
	 * <p>Keep in mind that setting this number to 
	 * a value smaller than {@code getNumParticipants()} will
	 * not kick any already existing members.
	 */
	public void setCapacity(int capacity){
		this.capacity = capacity;
	}
	
	/**
	 * See {@link #setCapacity(int)}
	 */
	public int getCapacity(){
		return capacity;
	}
	
	/**
	 * Returns the timestamp indicating the moment this session
	 * became active. The returned timestamp is equivalent to
	 * {@code System.currentTimeMillis()}.
	 */
	public long getTimestamp(){
		return timestamp;
	}
	
	/**
	 * Compares this session to another. Two sessions are
	 * identical if they have the same ID.
	 */
	@Override
	public boolean equals(Object o){
		if(o instanceof Session){
			return ((Session) o).id.equals(id);
		}
		return false;
	}
	
	@Override
	public int hashCode(){
		return id.hashCode();
	}
	
	@Override
	public String toString(){
		return "Session(id=" + id + ")";
	}
}
