package org.zalvotix.admin.ui

// A transcript-chip navigation target.
enum class ChipTarget { APPS, PEOPLE, LOGINS, ADDRESS, SYSTEM, HOSTING, BACKUPS, DASHBOARDS, LINKS, NOTES, DISK, INVITE, ADD_DEVICE, BLOCKED }
