package com.google.firebase.messaging;

/** Stand-in for Firebase's RemoteMessage (no Firebase here): an empty message. */
public class RemoteMessage {
}
